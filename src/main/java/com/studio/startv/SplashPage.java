/*
 * Runs the startup sequence, controlled by a phase byte. Phase 0 asks whether to turn sound on,
 * phases 1 and 2 show two banners on white and black backgrounds, and phase 3 shows the title
 * screen with a blinking subtitle. In phase 0, commands set the sound flag and move to phase 1.
 * After that, update counts ticks and tickPhase moves on once phaseTicks reaches phaseDuration,
 * while key -5 skips ahead early. Entering phase 3 starts the music if sound is on, and key -5 in
 * phase 3 opens the main menu. enterScene loads every image up front, and releaseResources drops
 * them.
 */
package com.studio.startv;

import com.al.bpgamedev.GameScreen;
import com.al.bpgamedev.util.Command;
import com.al.bpgamedev.util.ProgressSource;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 开屏页面 */
public final class SplashPage extends GameScreen implements ProgressSource
{
	/** 底部Logo距底部长度 */
	private int bottomMargin = 5;
	
	/** 分阶段 */
	private byte phase;
	
	/** 背景音乐文件路径 */
	private String musicPath;
	
	/** 横幅图 */
	private Image bannerImage;
	
	/** 载入Logo图 */
	private Image titleImage;
	
	/** 载入Logo副标题图 */
	private Image subtitleImage;
	
	/** 开屏背景图 */
	private Image backgroundImage;
	
	/** 计数闪动 */
	private int blinkTimer;
	
	/** 进入执行 */
	private boolean started;
	
	/** 当前阶段滴答数 */
	private int phaseTicks;
	
	/** 阶段页面持续时间 */
	private int phaseDuration;
	
	/** 加载进度 */
	private int progress;

    public SplashPage() 
	{
		super("Splash");
        blinkTimer = 0;
		started = false;
		musicPath = "/BTC_background_1.mid";
		phase = 0;
		phaseTicks = 0;
		// phaseDuration is measured in update calls, not milliseconds.
		phaseDuration = 100;
	}
	
	protected final void enterScene() 
	{
		setProgress(20);
		
		// An exception from any image load skips the remaining loads, the soft-key setup and the
		// last progress values, with no report.
		try
        {
            bannerImage = Image.createImage("/banner1.png");
			
			setProgress(40);
			
            titleImage = Image.createImage("/Splash_02.png");

			setProgress(60);
			
            subtitleImage = Image.createImage("/Splash_03.png");
            
            // No progress step comes between the subtitle and background loads.
            backgroundImage = Image.createImage("/gSplash.jpg");

			setProgress(80);
			 
			((StarTVCanvas)getCanvas()).setLeftRightButtons(StarTVCanvas.yesLabel, StarTVCanvas.noLabel);

			System.gc();
			
			setProgress(100);
        }catch (Exception e)
        {
        }
	}
	
	public final void update() 
	{
		switch (phase)
		{
		case 1:
			tickPhase();
			break;
		case 2:
			tickPhase();
			break;
		case 3:
			// blinkTimer cycles through 0 to 99. Since 100 is not a multiple of 8, the wrap joins
			// the visible runs 96–99 and 0–3 into eight visible ticks in a row.
			if(blinkTimer == 99)
			{
				blinkTimer = 0;
			}else
			{
				blinkTimer++;
			}
			break;
		}
	}
	
	public final void renderScene(Graphics g) 
	{
		switch (phase)
		{
		case 0:
			paintSoundQuestion(g);
			break;
			
		case 1:
			paintWhiteBanner(g);
			break;
			
		case 2:
			paintBlackBanner(g);
			break;
			
		case 3:
			paintLogo(g);
			break;
		}
	}
	
	private void tickPhase() 
	{
		// The check runs before the increment. Phase 1 therefore lasts 101 update calls (0 to
		// 100), and phase 2 starts at count 1 after the reset and lasts 100.
		if (phaseTicks == phaseDuration)
		{
			if (phase == 1)
			{
				loadBanner2();
			}else if (phase == 2)
			{
				enterLogoPhase();
			}
		}
		phaseTicks++;
	}
	
	private void loadBanner2() 
	{
		phaseTicks = 0;
		phase = 2;
		// The first banner is released and collected before the second is loaded, so only one
		// banner is held in memory at a time.
		bannerImage = null;
		System.gc();
		try { bannerImage = Image.createImage("/banner2.png"); } catch (Exception e) {}
	}
	
	private void enterLogoPhase() 
	{
		phaseTicks = 0;
		phase = 3;
		
		//播放背景音乐
		if(((StarTVMIDlet)getCanvas().getMidlet()).isSoundOn())
		{
			((StarTVCanvas)getCanvas()).loadSound(musicPath);
			((StarTVCanvas)getCanvas()).playSound(musicPath, -1);
		}
	}
	
	private void paintSoundQuestion(Graphics g) 
	{
		((StarTVCanvas)getCanvas()).drawBackground(g);
    	
	    ListRenderer.drawPopupText(g, null);
	    ListRenderer.drawList(g, StarTVCanvas.soundQuestionLines);
	}
	
	private void paintWhiteBanner(Graphics g) 
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		
		g.drawImage(bannerImage, getScreenWidth() / 2 - bannerImage.getWidth() / 2, getScreenHeight() / 2 - bannerImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	}
	
	private void paintBlackBanner(Graphics g) 
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		
		g.drawImage(bannerImage, getScreenWidth() / 2 - bannerImage.getWidth() / 2, getScreenHeight() / 2 - bannerImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	}
	
	private void paintLogo(Graphics g) 
	{
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
        // The subtitle is shown for 4 ticks out of every 8.
        if((blinkTimer % 8) < 4)// 闪烁显示副标题
        {
            g.drawImage(subtitleImage, getScreenWidth() / 2 - subtitleImage.getWidth() / 2, getScreenHeight() / 2 + subtitleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // The title image sits at the bottom centre, bottomMargin pixels above the screen edge.
        g.drawImage(titleImage, getScreenWidth() / 2 - titleImage.getWidth() / 2, getScreenHeight() - titleImage.getHeight() - bottomMargin, Graphics.TOP | Graphics.LEFT);
	}
	
	protected final void handleKeyAction(int keyCode, long action) 
	{
		// started makes the switch to the main menu happen at most once, even if -5 arrives again
		// before the screen changes.
		if(!started)
		{
	        // In phase 0, key -5 does nothing; the sound question is answered only through
	        // handleCommand.
	        if(keyCode == -5)
			{
				switch (phase)
				{
				case 1:
					loadBanner2();
					break;
					
				case 2:
					enterLogoPhase();
					break;
					
				case 3:
					started = true;
			  		
	    			Command mainMenu = new Command(1, "MainMenu", Integer.toString(0).getBytes(), null);
	  		      	((StarTVCanvas)getCanvas()).switchScreen(mainMenu, this, getCanvas());
					break;
				}
			}
		}
	}
	
	protected final void handleCommand(int keyCode, String cmd) 
	{
		if(phase == 0)
		{
			// A key code other than -6 or -7 still moves on to phase 1 but leaves the sound
			// setting unchanged.
			if(keyCode == -6)
			{
				((StarTVMIDlet)getCanvas().getMidlet()).setSoundOn(true);
			}else if(keyCode == -7)
			{
				((StarTVMIDlet)getCanvas().getMidlet()).setSoundOn(false);
			}
			((StarTVCanvas)getCanvas()).setLeftRightButtons(null, null);
			// Phases 1 and 2 are counted by update, so the banners start right after this.
			phase = 1;
		}
    }

	
    //释放资源
    public final void releaseResources() 
    {
        titleImage = null;
        subtitleImage = null;
        backgroundImage = null;
        bannerImage = null;
		
		// Sounds are closed only when sound is on, which matches the only case where
		// enterLogoPhase loads them.
		if(((StarTVMIDlet)getCanvas().getMidlet()).isSoundOn()) ((StarTVCanvas)getCanvas()).closeSounds();
		System.gc();
    }

	/**
	 * Get the progress of the loading.
	 */
    public final int getProgress() {
		return progress;
	}
	
	/**
	 * Each step sleeps 100 ms so a loading display can show the new value; interruption is
	 * ignored.
	 */
	private void setProgress(int progress) {
		this.progress = progress;
		try {
			Thread.sleep(100L);
		} catch (Exception e) {}
	}
}
