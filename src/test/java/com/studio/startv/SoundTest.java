/*
 * Drives the game from the splash into a level with sound on or off, and checks the media players
 * that the canvas's sound player keeps, keyed by resource path, together with a vibration count
 * kept by Device. The private helpers reach inside the game: players reads the sound player's
 * table by its field name, and hit calls the mini-game's private vibrate method by reflection, as
 * a hit on a melon would.
 */
package com.studio.startv;

import static com.studio.startv.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.Test;

import com.al.startv.minigame.MiniGameScreen;

/** The music, the effects, the vibrator, and the menu's exit. */
public class SoundTest {

	/**
	 * Menu and level music share this key, so the level's player takes the menu player's place in
	 * the table.
	 */
	private static final String MUSIC = "/BTC_background_1.mid";

	/** Starts a new phone and answers the splash's sound question on the way to the menu. */
	private static StarTVMIDlet menuWithSound(boolean on) {
		start();
		awaitScreen(AccountPage.class.getName());
		// The right soft key on the account page goes on to the splash; splash(on) answers the
		// sound question and slideIn waits out the menu's intro.
		press(RIGHT_SOFT);
		splash(on);
		slideIn();
		return midlet();
	}

	private static Hashtable<?, ?> players() {
		// Reads the private players field of the canvas's soundPlayer; the cast expects a
		// Hashtable.
		return (Hashtable<?, ?>) get(((StarTVCanvas) midlet().getCanvas()).soundPlayer, "players");
	}

	/** A hit on a melon: the game asks the phone to vibrate. */
	private static void hit(MiniGameScreen game) throws Exception {
		Method vibrate = MiniGameScreen.class.getDeclaredMethod("vibrate", int.class);
		vibrate.setAccessible(true);
		vibrate.invoke(game, 100);
	}

	@Test
	public void withSoundOnTheMusicLoopsStopsAtThePauseAndHitsVibrate() throws Exception {
		menuWithSound(true);
		Player menuMusic = (Player) players().get(MUSIC);
		assertEquals(Player.STARTED, menuMusic.getState());
		// In the MIDP media API a loop count of -1 means the player repeats without end.
		assertEquals(-1, get(menuMusic, "iLoopCount"));
		press(FIRE);
		MiniGameScreen game = play();
		// Starting the level closes the menu's player and stores a new one under the same key, so
		// these are two different Player objects.
		Player levelMusic = (Player) players().get(MUSIC);
		assertEquals(Player.CLOSED, menuMusic.getState());
		assertEquals(Player.STARTED, levelMusic.getState());
		press(LEFT_SOFT);
		assertEquals(17, game.getState());
		assertNotEquals(Player.STARTED, levelMusic.getState());
		// Device.vibrations keeps counting across the whole run, so only the rise of one from this
		// value is checked.
		int vibrations = Device.vibrations;
		hit(game);
		assertEquals(vibrations + 1, Device.vibrations);
	}

	@Test
	public void withSoundAndVibrationOffNothingPlaysOrVibrates() throws Exception {
		menuWithSound(false).setVibrationOn(false);
		// With sound off no player is ever made, not even for the menu, so the table stays empty
		// through the level as well.
		assertTrue(players().isEmpty());
		press(FIRE);
		MiniGameScreen game = play();
		assertTrue(players().isEmpty());
		int vibrations = Device.vibrations;
		hit(game);
		assertEquals(vibrations, Device.vibrations);
	}

	@Test
	public void theMenusExitStopsTheMusicAndEndsTheProgram() {
		StarTVMIDlet midlet = menuWithSound(true);
		Player music = (Player) players().get(MUSIC);
		assertEquals(Player.STARTED, music.getState());
		choose(6);
		// The program ends on another thread, so the test waits until isRunning turns false before
		// it checks that the music has stopped.
		await("the program to end", () -> !isRunning(midlet));
		assertNotEquals(Player.STARTED, music.getState());
	}
}
