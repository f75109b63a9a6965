package com.al.startv.util;

import com.al.bpgamedev.GameCanvas;

import javax.microedition.lcdui.Display;

/** The phone's vibrator, reached through the game's display. */
public final class TextResources {

	private final GameCanvas canvas;

	public TextResources(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void vibrate(int millis) {
		Display.getDisplay(canvas.getMidlet()).vibrate(millis);
	}
}
