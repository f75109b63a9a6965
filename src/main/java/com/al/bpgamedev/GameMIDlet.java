/*
 * Shows the canvas and starts its tick timer in startApp and stops it in destroyApp; subclasses
 * supply the storage and canvas factories.
 */
package com.al.bpgamedev;

import com.al.bpgamedev.util.Storage;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** A game: its texts and its canvas, each made on first use. */
public abstract class GameMIDlet extends MIDlet {

	private Storage storage;

	private GameCanvas canvas;

	protected abstract Storage createStorage();

	protected abstract GameCanvas createCanvas();

	public final Storage getStorage() {
		if (storage == null) {
			storage = createStorage();
		}
		return storage;
	}

	public final GameCanvas getCanvas() {
		// Later calls reuse the canvas made here, so destroyApp stops the same timer that startApp
		// started.
		if (canvas == null) {
			canvas = createCanvas();
		}
		return canvas;
	}

	protected void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(getCanvas());
		getCanvas().startTimer();
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		getCanvas().stopTimer();
	}
}
