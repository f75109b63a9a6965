package com.al.bpgamedev.util;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound player: a media player for each sound file, MIDI for
 * ".mid" and WAV for the others. A phone that cannot play a sound plays
 * nothing and the game goes on.
 */
public final class Popup {

	private final Hashtable players = new Hashtable();

	/** Prepares a player for the sound at path. */
	public synchronized void load(String path) {
		// A path loaded before keeps its first player, so loading it again makes no second one.
		if (players.containsKey(path)) {
			return;
		}
		Player player = null;
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream(path),
					path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
			// Prefetch stays inside the try: a player that fails here is closed and never stored,
			// so play() finds nothing and returns.
			player.prefetch();
			players.put(path, player);
		} catch (Exception e) {
			// no sound line: this sound stays silent
			if (player != null) {
				player.close();
			}
		}
	}

	/** Plays a prepared sound at volume (0 to 100), loops times; -1 loops for ever. */
	public synchronized void play(String path, boolean rewind,
			int volume, int loops) {
		Player player = (Player) players.get(path);
		if (player == null) {
			return;
		}
		try {
			// Stopped first because the loop count of a started player cannot be set; stopping an
			// idle player does nothing.
			player.stop();
			if (rewind) {
				player.setMediaTime(0);
			}
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player
					.getControl("VolumeControl");
			// Not every player offers volume; without one the sound plays at the phone's own
			// level.
			if (control != null) {
				control.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
		}
	}

	/** Stops every sound. */
	public synchronized void stop() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			try {
				((Player) e.nextElement()).stop();
			} catch (Exception ex) {
			}
		}
	}

	/** Closes every player. */
	public synchronized void close() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).close();
		}
		// Emptied after closing, so a later load() makes a fresh player for the same path.
		players.clear();
	}
}
