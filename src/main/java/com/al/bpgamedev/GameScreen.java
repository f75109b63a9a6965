package com.al.bpgamedev;

import javax.microedition.lcdui.Graphics;

/**
 * A screen or page of the game. Its canvas loads it, ticks and paints it
 * while it runs and hands it the keys, through the hooks below.
 */
public abstract class GameScreen {

	private final String name;

	/** The canvas that holds this screen, and the state it keeps for it. */
	GameCanvas canvas;

	int state;

	protected GameScreen(String name) {
		this.name = name;
	}

	protected GameScreen() {
		name = getClass().getName();
	}

	public final String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public final GameCanvas getCanvas() {
		return canvas;
	}

	public final int getScreenWidth() {
		return canvas.getWidth();
	}

	public final int getScreenHeight() {
		return canvas.getHeight();
	}

	/** The phone shows or hides the canvas. */
	public void onVisibilityChanged(boolean visible) {
	}

	/** The program is paused or resumed. */
	public void onActivityChanged(boolean active) {
	}

	/** Loads what the screen needs, on a thread of its own. */
	protected void enterScene() {
	}

	/** One tick of the timer while the screen runs. */
	protected void update() {
	}

	protected void renderScene(Graphics g) {
	}

	protected void handleKeyAction(int keyCode, long time) {
	}

	/** A soft key (-6 left, -7 right) with the label it shows. */
	protected void handleCommand(int keyCode, String label) {
	}

	/** The held direction keys each tick: 12 up, 13 down, 14 left, 15 right. */
	protected void onActions(boolean[] heldKeys) {
	}

	protected void onKeyReleased(int keyCode, long time) {
	}

	/** The screen is removed. */
	protected void releaseResources() {
	}
}
