/*
 * Shows a loading picture over the app background with a bar of up to six segments that fills from
 * the progress of whatever source the canvas assigns. It also forces garbage collection while
 * shown. renderScene polls the source each frame and drops it once it is finished, after which the
 * bar is empty from the next frame on.
 */
package com.studio.startv;

import com.al.bpgamedev.GameScreen;
import com.al.bpgamedev.util.ProgressSource;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class LoadingScreen extends GameScreen {
	
	private ProgressSource progressSource;

	private int progressValue;
	
	private int spritePosition[];
	
	private Sprite loadingSprite;

	private Image barImage;

	private final StarTVCanvas owner;
	
	private int barSteps;
	
	private int frameCounter;

	LoadingScreen(StarTVCanvas owner) {
		super("Loading");
		this.owner = owner;
		spritePosition = new int[2];
		barSteps = 6;
		frameCounter = 0;
		progressValue = 0;
		try {
			barImage = Image.createImage("/loading_03.png");
			Image barBImage = Image.createImage("/loading_02.png");
			loadingSprite = new Sprite(barBImage, barBImage.getWidth(), 
					barBImage.getHeight());
		} catch (Exception e) {}
		System.gc();
	}// end constructor

	public final void update() {
		// Collects on every tenth frame, or sooner when free memory drops under 10,000 bytes.
		if (frameCounter % 10 == 0 || Runtime.getRuntime()
				.freeMemory() / 1000 < 10) {
			System.gc();
		}

		// The counter cycles 0 through 99.
		switch (frameCounter) {
		case 99:
			frameCounter = 0;
			break;
		default:
			frameCounter++;
		}
	}// end update

	public final void setProgressSource(ProgressSource progressSource) {
		this.progressSource = progressSource;
	}
	
	public final void renderScene(Graphics g) {
		
		// The position is computed on the first render; an x of 0 marks it as unset.
		if(spritePosition[0] == 0) {
			spritePosition[0] = getScreenWidth()/2 - loadingSprite.getWidth(); 
			spritePosition[1] = getScreenHeight()/2 - loadingSprite.getHeight()/2;
		}
		
		if (progressSource != null) {
			progressValue = progressSource.getProgress();
			// A source is released once it reports 100 or, if it is a screen, once it passes state
			// 3.
			if (progressValue >= 100) {
				progressSource = null;
			} else if(progressSource instanceof GameScreen) {
				if(((GameScreen)progressSource).getState() > 3) {
					progressSource = null;
				}
			}
		}
		
		owner.drawBackground(g);

		if(loadingSprite != null) {

			loadingSprite.setTransform(Sprite.TRANS_NONE);
			loadingSprite.setPosition(spritePosition[0], 
					spritePosition[1]);
			loadingSprite.paint(g);
			
			loadingSprite.setTransform(Sprite.TRANS_MIRROR);
			loadingSprite.setPosition(spritePosition[0]
			                       + loadingSprite.getWidth(), 
			                       spritePosition[1]);
			loadingSprite.paint(g);
		}

		if(barImage != null) {

			// Each segment stands for 100/6 = 16 percent in integer steps, so 50 draws 3 segments
			// and 96 draws all 6. Anchor 6 centres each segment vertically on the picture's
			// middle.
			for(int i = 0; i < progressValue/(100/barSteps); i++) {
			g.drawImage(barImage, getScreenWidth()/2 - loadingSprite.getWidth()*4/5
					+ i*barImage.getWidth(), 
					spritePosition[1] + loadingSprite.getHeight()/2, 6);
			}
		}

		if (progressSource == null) {
			progressValue = 0;
		}
	}// end renderScene
}
