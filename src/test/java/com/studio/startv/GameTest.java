/*
 * Drives whole games on the emulated phone. It covers New game against a saved game, Continue, and
 * the shuffled keys and the clock of a running level. It also covers the pause question, practice
 * from the level list, and how the bonus and the clock decide a level. Fields are read and set by
 * reflection, and numbers such as 2, 6, 8 and 17 are the level's states as the game's screen
 * reports them.
 */
package com.studio.startv;

import static com.studio.startv.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import com.al.startv.minigame.MiniGameScreen;
import com.al.startv.util.SettingsStore;

/** A new game, Continue, the levels, the pause and practice, and the rules that end a level. */
public class GameTest {

	@Test
	public void startWithASavedGameAsksFirstThenStartsLevelOne() {
		StarTVMIDlet first = start();
		first.setLevel(2);
		first.setCurrentScore(500);
		first.saveProgress(true);
		StarTVMIDlet midlet = restart();
		menu();
		Object menu = screen("mainMenuScreen");
		// With a saved game, Start first asks whether to begin anew.
		press(FIRE);
		assertTrue((Boolean) get(menu, "modeSelect"));
		assertEquals(StarTVCanvas.newGameQuestion, text(get(menu, "description")));
		// the question holds the menu's highlight where it is
		press(DOWN);
		assertEquals(0, get(menu, "selected"));
		// The right soft key closes the question without starting; Fire asks again, and the left
		// soft key begins at level 0 with no score.
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(menu, "modeSelect"));
		press(FIRE);
		press(LEFT_SOFT);
		MiniGameScreen game = levelText();
		assertEquals(0, get(game, "stage"));
		assertEquals(0, game.getScore());
		assertEquals(0, midlet.getLevel());
	}

	@Test
	public void continueStartsTheSavedLevelWithTheSavedScore() {
		StarTVMIDlet first = start();
		first.setLevel(2);
		first.setCurrentScore(500);
		first.saveProgress(true);
		restart();
		menu();
		choose(1);
		MiniGameScreen game = levelText();
		assertEquals(2, get(game, "stage"));
		assertEquals(500, game.getScore());
		assertFalse(MiniGameScreen.practiceMode);
	}

	@Test
	public void aLevelRunsItsClockAndItsShuffledKeysMoveThePlayer() {
		toMenu();
		press(FIRE);
		MiniGameScreen game = levelText();
		assertEquals(StarTVCanvas.levelTexts[0], text(get(game, "textLines")));
		press(FIRE);
		// The goal text shows the bonus of 1300 and the 150 seconds that the clock later counts
		// down from 150000 ms.
		assertEquals(StarTVCanvas.replaceAll(StarTVCanvas.replaceAll(
				"Smash melons for xxx bonus points and reach the end of the beach within yyy seconds.",
				"xxx", "1300"), "yyy", "150"), text(get(game, "textLines")));
		press(FIRE);
		// Each Fire moves on one state, through 4 and 5, before the level runs in state 2.
		assertEquals(4, game.getState());
		press(FIRE);
		assertEquals(5, game.getState());
		await("go", () -> game.getState() == 2);
		await("the clock to count down", () -> game.getTimer().getRemainingTime() < 149000);

		int[] moves = (int[]) get(game, "buttonOrder");
		int up = 0, right = 0;
		for (int button = 0; button < 4; button++) {
			if (moves[button] == 0) {
				// A direction key's code is -1 minus its slot, so with buttonOrder {3, 0, 1, 2}
				// the right move is key -1 and up is key -2.
				up = -1 - button;
			} else if (moves[button] == 3) {
				right = -1 - button;
			}
		}
		int distance = (Integer) get(game, "remainingDistance");
		hold(right, 600);
		assertTrue((Integer) get(game, "remainingDistance") < distance);
		hold(up, 300);
		assertTrue((Integer) get(game, "playerY") < 57);
		press(FIRE);
		// Fire swings, which sets hitFlash.
		await("the swing", () -> (Boolean) get(game, "hitFlash"));
	}

	@Test
	public void pauseAsksThenNoPlaysOnWithTheClockWhereItWasAndYesGoesToTheMenu() {
		MiniGameScreen game = toLevel();
		await("the shuffle's clock", () -> (Long) get(game, "elapsed") > 1000);
		press(LEFT_SOFT);
		// The left soft key opens the pause question, state 17, which stops the level's clock.
		assertEquals(17, game.getState());
		long left = game.getTimer().getRemainingTime();
		long shuffle = (Long) get(game, "elapsed");
		pause(500);
		assertEquals(left, game.getTimer().getRemainingTime());
		press(RIGHT_SOFT);
		assertEquals(2, game.getState());
		// The right soft key answers No: the 500 ms spent paused are not counted, so the clock
		// resumes close to where it stood.
		assertTrue(game.getTimer().getRemainingTime() > left - 500);
		assertTrue((Long) get(game, "elapsed") >= shuffle);
		await("the clock to count on", () -> game.getTimer().getRemainingTime() < left);
		press(LEFT_SOFT);
		// A second left soft key press answers Yes and leaves for the menu.
		press(LEFT_SOFT);
		awaitScreen("MainMenu");
	}

	@Test
	public void theLevelListPractisesUnlockedLevelsWithoutSaving() {
		StarTVMIDlet first = toMenu();
		Object menu = screen("mainMenuScreen");
		choose(1);
		// With no further level unlocked, row 1 opens the help; once level 1 is unlocked, the same
		// row opens the level list.
		assertTrue((Boolean) get(menu, "helpOpen"));
		first.unlockUpTo(1);
		first.saveProgress(true);
		StarTVMIDlet midlet = restart();
		menu();
		Object levels = screen("mainMenuScreen");
		choose(1);
		assertTrue((Boolean) get(levels, "subMenuOpen"));
		assertEquals(2, ((String[]) get(levels, "levelNames")).length);
		press(DOWN);
		press(FIRE);
		MiniGameScreen game = levelText();
		assertEquals(1, get(game, "stage"));
		assertTrue(MiniGameScreen.practiceMode);
		// Practice keeps the game's level at -1 and saves "-1" rather than the practised level.
		assertEquals(-1, midlet.getLevel());
		assertEquals("-1", new String(SettingsStore.getInstance().readBytes("level")));
	}

	@Test
	public void aLevelWonWithEnoughBonusGoesOnToTheNextLevelsTextAndSavesIt() {
		MiniGameScreen game = toLevel();
		reachTheEnd(game, 1300);
		await("the level won", () -> game.getState() == 6);
		pause(1000);
		// The won state holds for at least a second before the next level's text.
		assertEquals(6, game.getState());
		await("the next level's text", () -> game.getState() == 3);
		press(FIRE);
		assertEquals(0, game.getState());
		assertEquals("Level - " + StarTVCanvas.levelNames[1], get(game, "topText"));
		assertEquals("1", new String(SettingsStore.getInstance().readBytes("level")));
	}

	@Test
	public void tooLittleBonusOrTheClockAtZeroLosesTheLevel() {
		MiniGameScreen game = toLevel();
		// A bonus of 1250 is below the goal of 1300, so reaching the end loses the level.
		reachTheEnd(game, 1250);
		await("the level lost", () -> game.getState() == 8);
		assertEquals("Too little bonus, or the time ran out. Score: 0",
				text(get(game, "textLines")));
		// a key held over from play does not close the text at once
		press(FIRE);
		assertEquals(game.getName(), running());
		// The second Fire closes the loss text and returns to the menu.
		press(FIRE);
		awaitScreen("MainMenu");

		MiniGameScreen timed = toLevel();
		// Setting the clock to 0 also loses the level.
		timed.startTimer(0);
		await("the level lost", () -> timed.getState() == 8);
	}

	@Test
	public void theSixthLevelWonEndsTheGame() {
		MiniGameScreen game = toLastLevel(300);
		midlet().setScores(new int[] { 900, 800, 700, 600, 500 });
		reachTheEnd(game, 900);
		await("the game won", () -> game.getState() == 6);
		pause(2100);
		// The won text appears only after about two seconds in state 6.
		assertEquals("You cleared all six beaches! Score: 300", text(get(game, "textLines")));
		press(FIRE);
		// The score of 300 is below the table's lowest score of 500, and Fire leads straight to
		// the table page.
		awaitScreen("HighScorePage");
		assertEquals(-1, midlet().getLevel());
		assertEquals("-1", new String(SettingsStore.getInstance().readBytes("level")));
	}
}
