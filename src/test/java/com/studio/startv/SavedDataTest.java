/*
 * Checks that the game's settings and progress outlive a restart, each test reading them back from
 * a new MIDlet made by restart. The settings page flips sound and vibration with FIRE, and the
 * test expects its left soft key to store them. An empty store must give fixed defaults, and each
 * value set and saved must come back unchanged.
 */
package com.studio.startv;

import static com.studio.startv.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The settings, and what the game keeps between starts. */
public class SavedDataTest {

	@Test
	public void settingsToggleSoundAndVibrationAndTheMenuKeySavesThem() {
		StarTVMIDlet midlet = toMenu();
		// Sound is off here even though an empty store defaults to on, so the way to the menu
		// through toMenu has already turned it off.
		assertFalse(midlet.isSoundOn());
		choose(3);
		// FIRE flips the first setting, sound, from off to on; DOWN then FIRE flips the second,
		// vibration, from its default on to off.
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertTrue(midlet.isSoundOn());
		assertFalse(midlet.isVibrationOn());
		press(LEFT_SOFT);
		StarTVMIDlet next = restart();
		assertTrue(next.isSoundOn());
		assertFalse(next.isVibrationOn());
	}

	@Test
	public void anEmptyStoreGivesTheDefaultsAndWhatWasSavedIsReadBack() {
		StarTVMIDlet midlet = start();
		assertTrue(midlet.isSoundOn());
		assertTrue(midlet.isVibrationOn());
		// -1 for both level and unlock level stands for no saved game; the scores start as five
		// zeros and every name is "player".
		assertEquals(-1, midlet.getLevel());
		assertEquals(0, midlet.getCurrentScore());
		assertEquals(-1, midlet.getUnlockLevel());
		assertArrayEquals(new int[5], midlet.getScores());
		assertArrayEquals(new String[] { "player", "player", "player", "player", "player" },
				midlet.getNames());
		assertFalse(midlet.isTrialOver());

		// There are three save calls: saveSound for both switches, saveProgress for level, score
		// and unlock, and saveTrialOver for the flag; scores and names have no save call of their
		// own here, yet they are expected back.
		midlet.setSoundOn(false);
		midlet.setVibrationOn(false);
		midlet.saveSound();
		midlet.setLevel(3);
		midlet.setCurrentScore(420);
		midlet.unlockUpTo(2);
		midlet.saveProgress(true);
		midlet.setScores(new int[] { 900, 700, 500, 300, 100 });
		midlet.setNames(new String[] { "Zoë", "Bo", "Cy", "Di", "Ed" });
		midlet.setTrialOver(true);
		midlet.saveTrialOver();

		// The new MIDlet reads the same store, so every value below, the non-ASCII name Zoë
		// included, has to be read back from it.
		StarTVMIDlet next = restart();
		assertFalse(next.isSoundOn());
		assertFalse(next.isVibrationOn());
		assertEquals(3, next.getLevel());
		assertEquals(420, next.getCurrentScore());
		assertEquals(2, next.getUnlockLevel());
		assertArrayEquals(new int[] { 900, 700, 500, 300, 100 }, next.getScores());
		assertArrayEquals(new String[] { "Zoë", "Bo", "Cy", "Di", "Ed" }, next.getNames());
		assertTrue(next.isTrialOver());
	}
}
