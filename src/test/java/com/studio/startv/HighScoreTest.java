/*
 * Drives the high-score table. A finished game whose score beats the table opens the name form,
 * and the form refuses some names and clears its field. The name is then placed at its rank and
 * kept across a restart. The table page's texts, its scrolling and its return to the menu are also
 * checked.
 */
package com.studio.startv;

import static com.studio.startv.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.al.startv.minigame.MiniGameScreen;

/** The name form after a finished game, and the table. */
public class HighScoreTest {

	private static final int[] TABLE = { 900, 500, 400, 300, 100 };

	private static final String[] NAMES = { "Al", "Bea", "Cy", "Di", "Ed" };

	@Test
	public void aTopScoreAsksForANameThenSavesItInItsPlace() {
		MiniGameScreen game = toLastLevel(600);
		StarTVMIDlet midlet = midlet();
		// The midlet gets copies, so TABLE and NAMES stay as declared for each test.
		midlet.setScores(TABLE.clone());
		midlet.setNames(NAMES.clone());
		// The score of 600 ranks second in the table {900, 500, 400, 300, 100}, so 100 and Ed drop
		// out.
		reachTheEnd(game, 900);
		await("the game won", () -> game.getState() == 6);
		pause(2100);
		press(FIRE);
		Display display = Display.getDisplay(midlet);
		NameEntryForm entry = (NameEntryForm) screen("nickNameScreen");
		await("the name form", () -> display.getCurrent() == entry.form);

		DisplayAccess phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The form refuses an empty name, "null" in either case, and a name with a space; each
		// refused name leaves the form showing.
		String[] refused = { "", "null", "NULL", "A B" };
		for (int i = 0; i < refused.length; i++) {
			entry.nameField.setString(refused[i]);
			phone.commandAction(entry.okCommand, entry.form);
			pause(200);
			assertSame(refused[i], entry.form, display.getCurrent());
		}
		entry.nameField.setString("Zoe");
		// The Clear command empties the field.
		phone.commandAction(entry.clearCommand, entry.form);
		await("the field cleared", () -> entry.nameField.getString().equals(""));

		entry.nameField.setString("Zoe");
		phone.commandAction(entry.okCommand, entry.form);
		await("the table", () -> display.getCurrent() == midlet.getCanvas());
		awaitScreen("HighScorePage");
		assertArrayEquals(new int[] { 900, 600, 500, 400, 300 }, midlet.getScores());
		assertArrayEquals(new String[] { "Al", "Zoe", "Bea", "Cy", "Di" }, midlet.getNames());
		// The names seen after a restart show that the table was saved.
		StarTVMIDlet next = restart();
		assertArrayEquals(new String[] { "Al", "Zoe", "Bea", "Cy", "Di" }, next.getNames());
	}

	@Test
	public void theTableShowsTheScoresScrollsAndReturnsToTheMenuWithoutItsSlideIn() {
		StarTVMIDlet midlet = toMenu();
		midlet.setScores(TABLE.clone());
		midlet.setNames(NAMES.clone());
		choose(2);
		awaitScreen("HighScorePage");
		Object table = screen("highScoreScreen");
		assertEquals("900", ((String[]) get(table, "scoreTexts"))[0]);
		// Each name line begins with its rank, so the fifth line reads "5. Ed".
		assertEquals("5. Ed", ((String[][]) get(table, "wrappedLines"))[4][0]);
		hold(DOWN, 300);
		int scrolled = (Integer) get(table, "scrollOffset");
		// Holding Down scrolls the table up, making the offset negative, and holding Up brings it
		// back toward 0.
		assertTrue(scrolled < 0);
		hold(UP, 150);
		assertTrue((Integer) get(table, "scrollOffset") > scrolled);
		press(LEFT_SOFT);
		awaitScreen("MainMenu");
		// Returning to the menu from the table skips the menu's slide-in.
		assertFalse((Boolean) get(screen("mainMenuScreen"), "introShowing"));
	}
}
