/*
 * Shows the five stored high scores as a scrollable list inside the shared popup frame. enterScene
 * reads scores and names from the MIDlet and turns each score into a string. It wraps each "rank.
 * name" entry to a width taken from the popup and adds up the wrapped line heights into
 * contentHeight. renderScene draws from listTop downward, shifted by scrollOffset, and keeps rows
 * inside the listTop–listBottom band. onActions moves scrollOffset in steps of 10 between
 * -contentHeight and 0. Key code -6 closes the page and returns to the main menu.
 */
package com.studio.startv;

import com.al.bpgamedev.GameScreen;
import com.al.bpgamedev.util.Command;
import com.al.bpgamedev.util.ProgressSource;
import com.al.bpgamedev.util.TextRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HighScorePage extends GameScreen implements ProgressSource
{
    private TextRenderer renderer;
    
    private String[] scoreTexts;

    private String[][] wrappedLines;

    private int wrapWidth;

    /** 行间距 */
    private int lineSpacing;

    /** 菜单图 */
    private Sprite menuSprite;

    /** 当前滚动控制 */
    private int scrollOffset = 0;

    /** 起始绘制Y */
    private int listTop;

    /** 结束绘制Y */
    private int listBottom;

    /** 总内容高度 */
    private int contentHeight = 0;

    /** 当前绘制Y */
    private int drawY = 0;

    public HighScorePage(TextRenderer renderer) 
    {
        super("HighScorePage");
        this.renderer = renderer;
    }

    /** 页面加载依赖的逻辑 */
    protected final void enterScene() 
    {
        setProgress(0);
        
        // Fixed at five entries, so the MIDlet's score and name arrays must each hold at least
        // five elements.
        scoreTexts = new String[5];

        int[] scores = ((StarTVMIDlet)getCanvas().getMidlet()).getScores();
        String[] names = ((StarTVMIDlet)getCanvas().getMidlet()).getNames();
        
        setProgress(20);

        int digitWidth = renderer.stringWidth("5");

        // The width of seven digits is kept free for the score column on the right. Example: popup
        // width 100 and digit width 8 give 200 - 50 - 56 = 94 pixels for the name text.
        wrapWidth = ListRenderer.getPopupWidth() * 2 - 50 - digitWidth * 7;

        lineSpacing = renderer.getHeight() + 3;
        // The first row starts 30 pixels plus one line below the popup's top edge. Example: screen
        // height 320, popup height 200 and spacing 15 give 160 - 100 + 30 + 15 = 105.
        listTop = getScreenHeight() / 2 - ListRenderer.getPopupHeight() / 2 + 30 + lineSpacing;
        // Rows stop 45 pixels above the popup's bottom edge, which is 215 for the same example.
        listBottom = getScreenHeight() / 2 + ListRenderer.getPopupHeight() / 2 - 45;

        setProgress(40);
        
        try 
        {
            Image menuImage = Image.createImage("/menu_c.png");
            // Frames are half the image width and a thirteenth of its height, which treats the
            // image as a sheet 2 frames wide and 13 frames tall.
            menuSprite = new Sprite(menuImage, menuImage.getWidth() / 2, menuImage.getHeight() / 13);
            menuSprite.setFrame(22);
            menuSprite.setPosition(
                    getScreenWidth() / 2 - menuSprite.getWidth() / 2,
                    getScreenHeight() / 2 - ListRenderer.getPopupHeight() / 2 + 8);
        } catch (Exception e) 
        {
        
        }
        
        setProgress(60);
        
        // Each score is converted once here, so renderScene can measure and draw strings without
        // converting every frame.
        for(int i = 0; i < 5; i++) 
        {
            scoreTexts[i] = Integer.toString(scores[i]);
        }

        wrappedLines = new String[5][];

        for (int i = 0; i < wrappedLines.length; i++) 
        {
            String text = (i + 1) + ". " + names[i];
            wrappedLines[i] = renderer.wrapText(text, wrapWidth);
            // One spacing is added per wrapped line. The extra gap renderScene leaves after each
            // entry is not counted, so the scroll limit is shorter than the full drawn height.
            for (int j = 0; j < wrappedLines[i].length; j++)
                contentHeight += lineSpacing;
        }
        
        setProgress(80);

        ((StarTVCanvas)getCanvas()).setLeftRightButtons(StarTVCanvas.menuLabel, null);
        
        setProgress(100);
    }

    protected final void update() 
    {
        
    }

    protected final void renderScene(Graphics g) 
    {
        // Rows are laid out again from listTop on every frame, and scrollOffset shifts them all
        // together.
        drawY = listTop;
        ((StarTVCanvas)getCanvas()).drawBackground(g);
        ListRenderer.drawPopupText(g, null);
        menuSprite.paint(g);
        
        for (int i = 0; i < wrappedLines.length; i++) 
        {
            // The score is drawn only when its row overlaps the visible band, at the same Y as the
            // entry's first wrapped line.
            if (drawY + scrollOffset + renderer.getHeight() > listTop && drawY + scrollOffset < listBottom) 
            {
                // The right edge of the score sits 25 pixels inside the popup's right edge, so
                // subtracting the string width right-aligns it.
                renderer.drawString(g, scoreTexts[i], getScreenWidth() / 2 + ListRenderer.getPopupWidth() - 25 - renderer.stringWidth(scoreTexts[i]), drawY + scrollOffset, Graphics.LEFT | Graphics.TOP);
            }
            for (int j = 0; j < wrappedLines[i].length; j++) 
            {
                // Lines that sit fully above the band are skipped but still advance drawY.
                if (drawY + scrollOffset + renderer.getHeight() > listTop) 
                {
                    // Once a line starts at or below listBottom, every later line is lower still,
                    // so drawing stops for the whole frame.
                    if (drawY + scrollOffset >= listBottom) return;
                    renderer.drawString(g, wrappedLines[i][j], getScreenWidth() / 2 - ListRenderer.getPopupWidth() + 25, drawY + scrollOffset, Graphics.LEFT | Graphics.TOP);
                }
                drawY += lineSpacing;
            }
            // One extra spacing separates consecutive entries.
            drawY += lineSpacing;
        }
    }

    public final void onActions(boolean[] actions) 
    {
        if (actions[12]) 
        {// up
            // Scrolling up raises the offset toward 0, which is the unscrolled top.
            scrollOffset += 10;
            if (scrollOffset > 0) 
            {
                scrollOffset = 0;
                return;
            }
        } else if (actions[13]) 
        {// down
            scrollOffset -= 10;
            // Example: with contentHeight 120, the thirteenth press down gives -130, which is
            // clamped to -120.
            if (scrollOffset < -contentHeight) 
            {
                scrollOffset = -contentHeight;
            }
        }
    }

    protected final void handleCommand(int keyCode, String cmd) 
	{
		if(keyCode == -6)
		{
			getCanvas().closePage(getName());
			
			// The command carries the bytes of the string "0" as its payload, the same way the
			// other screens build their MainMenu command.
			Command menuForwarder = new Command(1, "MainMenu", Integer.toString(0).getBytes(), null);
	  		((StarTVCanvas)getCanvas()).switchScreen(menuForwarder, this, getCanvas());
		}
	}

    protected final void releaseResources() 
    {
        renderer = null;
        // Each row is nulled before the array itself, and System.gc then asks for the memory back.
        if (wrappedLines != null) 
        {
            for(int i = 0; i < wrappedLines.length; i++) 
            {
            	wrappedLines[i] = null;
            }
            wrappedLines = null;
        }
        
        if (scoreTexts != null) {
        	for(int i = 0; i < scoreTexts.length; i++) {
        		scoreTexts[i] = null;
        	}
        	scoreTexts = null;
        }
        System.gc();
    }

	public final int getProgress() {
		return progress;
	}

	/**
	 * Each stage sleeps 100 ms so a loading display has time to show the new value; interruption
	 * is ignored.
	 */
	private void setProgress(int progress) {
		this.progress = progress;
		try {
			Thread.sleep(100L);
		} catch (Exception e) {}
	}
	
	private int progress;
}
