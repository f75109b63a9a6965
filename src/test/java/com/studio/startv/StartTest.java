/*
 * Walks fresh starts through the account page, the loading bar, the splash's phases, the main
 * menu's scrolling, its About and Info pages, and the phone pausing and resuming a level. Many
 * checks read private fields of the screen objects by name, or the canvas's getScreenStates table
 * of strings, in which column 1 holds a state. Each test begins from start, toMenu or toLevel, so
 * none depends on another.
 */
package com.studio.startv;

import static com.studio.startv.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.al.startv.minigame.MiniGameScreen;
import org.microemu.MIDletBridge;

/** The start, the splash, the menu and its pages. */
public class StartTest {

	@Test
	public void startShowsTheBillingPageThenTheLoadingBarWhileAPageLoads() {
		StarTVMIDlet midlet = start();
		awaitScreen(AccountPage.class.getName());
		assertEquals("Watermelon Smash", StarTVCanvas.billingLines[0]);
		assertArrayEquals(new String[] { "Buy", "Try" },
				(String[]) get(midlet.getCanvas(), "softKeys"));
		press(RIGHT_SOFT);
		// The page loads on another thread, so the test waits for the loading state: row 0 at "4"
		// while row 1 names Splash at "2"; once loading is done, row 0 drops back to "0".
		await("the loading bar over the splash", () -> {
			String[][] states = midlet.getCanvas().getScreenStates();
			return states[0][1].equals("4") && states[1][0].equals("Splash")
					&& states[1][1].equals("2");
		});
		awaitScreen("Splash");
		assertEquals("0", midlet.getCanvas().getScreenStates()[0][1]);
	}

	@Test
	public void splashAsksForSoundThenFireLeadsThroughBannersAndLogoToTheMenu() {
		StarTVMIDlet midlet = start();
		awaitScreen(AccountPage.class.getName());
		press(RIGHT_SOFT);
		awaitScreen("Splash");
		Object splash = screen("splashScreen");
		// The right soft key answers no to sound and moves on to phase 1; each FIRE then moves one
		// phase on, and the FIRE at phase 3 reaches the main menu.
		press(RIGHT_SOFT);
		assertFalse(midlet.isSoundOn());
		assertEquals((byte) 1, get(splash, "phase"));
		press(FIRE);
		assertEquals((byte) 2, get(splash, "phase"));
		press(FIRE);
		assertEquals((byte) 3, get(splash, "phase"));
		press(FIRE);
		awaitScreen("MainMenu");
	}

	@Test
	public void menuSlidesInThenUpAndDownMoveAndScrollOverItsItems() {
		StarTVMIDlet midlet = start();
		awaitScreen(AccountPage.class.getName());
		press(RIGHT_SOFT);
		splash(false);
		Object menu = screen("mainMenuScreen");
		assertTrue((Boolean) get(menu, "introShowing"));
		slideIn();
		// unpaid, with no saved game: Start to Exit, then Buy
		for (int i = 0; i < 9; i++) {
			press(DOWN);
		}
		assertEquals(7, get(menu, "selected"));
		assertEquals((byte) 4, get(menu, "firstVisible"));
		press(UP);
		assertEquals(6, get(menu, "selected"));

		// A saved level adds Continue, which makes nine items, so the same nine presses now stop
		// at 8.
		midlet.setLevel(2);
		midlet.saveProgress(true);
		restart();
		menu();
		// with a saved game, Continue comes second
		Object savedMenu = screen("mainMenuScreen");
		for (int i = 0; i < 9; i++) {
			press(DOWN);
		}
		assertEquals(8, get(savedMenu, "selected"));
	}

	@Test
	public void aboutListsHowToPlayTheLevelsAndAbout() {
		toMenu();
		Object menu = screen("mainMenuScreen");
		// About opens in phase 0, its list; FIRE on the first entry opens phase 1, which shows
		// aboutPages[0] with each '|' turned into a space.
		choose(4);
		assertEquals((byte) 0, get(menu, "phase"));
		press(FIRE);
		assertEquals((byte) 1, get(menu, "phase"));
		assertEquals(StarTVCanvas.aboutPages[0].replace('|', ' '),
				text(get(menu, "description")));
		// The right soft key steps back one level; the second entry opens phase 2, a list of
		// levels, and that list's second entry shows levelTexts[1] in phase 3.
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		assertEquals((byte) 2, get(menu, "phase"));
		press(DOWN);
		press(FIRE);
		assertEquals((byte) 3, get(menu, "phase"));
		assertEquals(StarTVCanvas.levelTexts[1], text(get(menu, "description")));
		// Two right soft presses go back from the level text to the About list, and its third
		// entry shows aboutPages[2].
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		assertEquals((byte) 1, get(menu, "phase"));
		assertEquals(StarTVCanvas.aboutPages[2].replace('|', ' '),
				text(get(menu, "description")));
		// The left soft key leaves a page of About straight to the menu, setting phase -1.
		press(LEFT_SOFT);
		assertEquals((byte) -1, get(menu, "phase"));
	}

	@Test
	public void infoShowsItsPageUntilTheMenuKey() {
		toMenu();
		Object menu = screen("mainMenuScreen");
		choose(5);
		assertTrue((Boolean) get(menu, "infoOpen"));
		assertTrue(text(get(menu, "description")).startsWith("Watermelon Smash: walk"));
		press(LEFT_SOFT);
		assertFalse((Boolean) get(menu, "infoOpen"));
	}

	@Test
	public void thePhonePausesAndResumesTheLevelAndItsClock() throws Exception {
		MiniGameScreen game = toLevel();
		StarTVMIDlet midlet = midlet();
		// pauseApp and startApp are called through MicroEmulator's MIDlet access, as the phone
		// does on an interruption: while paused, the remaining time holds still for 300 ms and row
		// 1 is in state "5"; after the resume the clock counts down again and the state is "4".
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		long left = game.getTimer().getRemainingTime();
		pause(300);
		assertEquals(left, game.getTimer().getRemainingTime());
		assertEquals("5", midlet.getCanvas().getScreenStates()[1][1]);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		await("the clock to count on", () -> game.getTimer().getRemainingTime() < left);
		assertEquals("4", midlet.getCanvas().getScreenStates()[1][1]);
	}
}
