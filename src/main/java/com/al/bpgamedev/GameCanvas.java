package com.al.bpgamedev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas. It holds the screens, loads each one that is
 * activated on a thread of its own, and on each tick of its timer hands the
 * keys to the running screens, ticks them and repaints them.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	/** The states the canvas keeps for its screens; from 3 to 5 a screen is loaded. */
	private static final int INACTIVE = 0, LOADING = 2, LOADED = 3,
			RUNNING = 4, PAUSED = 5;

	private static final long TICK_MILLIS = 50;

	private final GameMIDlet midlet;

	private final Vector screens = new Vector();

	/** Keys waiting for the next tick: {key code, 1 pressed or 0 released}. */
	private final Vector keyEvents = new Vector();

	/** The held direction keys, 12 up, 13 down, 14 left, 15 right. */
	private final boolean[] heldKeys = new boolean[16];

	/** The labels of the left and right soft keys. */
	private final String[] softKeys = new String[2];

	private int backgroundColor;

	private String returnScreen;

	private Thread timer;

	protected GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public final GameMIDlet getMidlet() {
		return midlet;
	}

	public final void addScreen(GameScreen screen) {
		synchronized (screens) {
			screen.canvas = this;
			screen.state = INACTIVE;
			screens.addElement(screen);
		}
	}

	public final void removeScreen(String name) {
		synchronized (screens) {
			GameScreen screen = findScreen(name);
			if (screen != null) {
				screens.removeElement(screen);
				screen.state = INACTIVE;
				screen.releaseResources();
			}
		}
	}

	public final void setReturnScreen(String name) {
		returnScreen = name;
	}

	/** Removes a page and runs the screen it was opened from, if that is still held. */
	public final void closePage(String name) {
		removeScreen(name);
		activateScreen(returnScreen);
	}

	/** Loads the screen on a thread of its own; it runs from the next tick after. */
	public final void activateScreen(String name) {
		synchronized (screens) {
			final GameScreen screen = findScreen(name);
			if (screen == null || screen.state != INACTIVE) {
				return;
			}
			screen.state = LOADING;
			new Thread() {
				public void run() {
					screen.enterScene();
					synchronized (screens) {
						if (screen.state == LOADING) {
							screen.state = LOADED;
						}
					}
				}
			}.start();
		}
	}

	public final void deactivateScreen(String name) {
		synchronized (screens) {
			GameScreen screen = findScreen(name);
			if (screen != null) {
				screen.state = INACTIVE;
			}
		}
	}

	/** The name and state of each screen. */
	public final String[][] getScreenStates() {
		GameScreen[] all = copyScreens();
		String[][] states = new String[all.length][];
		for (int i = 0; i < all.length; i++) {
			states[i] = new String[] { all[i].getName(),
					Integer.toString(all[i].state) };
		}
		return states;
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final void setSoftKeys(String left, String right) {
		softKeys[0] = left;
		softKeys[1] = right;
	}

	public final void clearSoftKeys() {
		setSoftKeys(null, null);
	}

	public final void pauseScreens() {
		changeScreens(false, false);
	}

	public final void resumeScreens() {
		changeScreens(false, true);
	}

	public void hideNotify() {
		changeScreens(true, false);
	}

	public void showNotify() {
		changeScreens(true, true);
	}

	public final void startTimer() {
		if (timer == null) {
			timer = new Thread(this);
			timer.start();
		}
	}

	public final void stopTimer() {
		timer = null;
	}

	public final void run() {
		while (timer == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			synchronized (screens) {
				tick();
			}
			repaint();
			serviceRepaints();
			long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Runs the screens that have been loaded. */
	protected void updateState() {
		GameScreen[] all = copyScreens();
		for (int i = 0; i < all.length; i++) {
			if (all[i].state == LOADED) {
				all[i].state = RUNNING;
			}
		}
	}

	/** Paints the background, then the running screens in the order they were added. */
	protected void paintScreen(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		GameScreen[] all = copyScreens();
		for (int i = 0; i < all.length; i++) {
			if (all[i].state == RUNNING || all[i].state == PAUSED) {
				all[i].renderScene(g);
			}
		}
	}

	protected final void paint(Graphics g) {
		synchronized (screens) {
			paintScreen(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		queueKey(keyCode, true);
	}

	protected final void keyReleased(int keyCode) {
		queueKey(keyCode, false);
	}

	private void queueKey(int keyCode, boolean pressed) {
		synchronized (screens) {
			if (keyCode <= -1 && keyCode >= -4) {
				heldKeys[11 - keyCode] = pressed;
			}
			keyEvents.addElement(new int[] { keyCode, pressed ? 1 : 0 });
		}
	}

	private void tick() {
		while (!keyEvents.isEmpty()) {
			int[] event = (int[]) keyEvents.elementAt(0);
			keyEvents.removeElementAt(0);
			GameScreen[] all = copyScreens();
			for (int i = 0; i < all.length; i++) {
				// a handler before this one may have switched screens
				if (all[i].state != RUNNING) {
					continue;
				}
				long now = System.currentTimeMillis();
				if (event[1] == 0) {
					all[i].onKeyReleased(event[0], now);
				} else if (event[0] == -6 || event[0] == -7) {
					all[i].handleCommand(event[0], softKeys[-6 - event[0]]);
				} else {
					all[i].handleKeyAction(event[0], now);
				}
			}
		}
		updateState();
		GameScreen[] all = copyScreens();
		for (int i = 0; i < all.length; i++) {
			if (all[i].state == RUNNING) {
				all[i].onActions(heldKeys);
				all[i].update();
			}
		}
	}

	/** Hands a change of the canvas' visibility, or of the program's activity, to the screens. */
	private void changeScreens(boolean visibility, boolean on) {
		synchronized (screens) {
			GameScreen[] all = copyScreens();
			for (int i = 0; i < all.length; i++) {
				if (visibility) {
					all[i].onVisibilityChanged(on);
				} else if (all[i].state == (on ? PAUSED : RUNNING)) {
					all[i].state = on ? RUNNING : PAUSED;
					all[i].onActivityChanged(on);
				}
			}
		}
	}

	private GameScreen findScreen(String name) {
		for (int i = 0; i < screens.size(); i++) {
			GameScreen screen = (GameScreen) screens.elementAt(i);
			if (screen.getName().equals(name)) {
				return screen;
			}
		}
		return null;
	}

	private GameScreen[] copyScreens() {
		synchronized (screens) {
			GameScreen[] all = new GameScreen[screens.size()];
			screens.copyInto(all);
			return all;
		}
	}
}
