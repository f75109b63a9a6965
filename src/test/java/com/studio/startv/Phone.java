package com.studio.startv;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.al.startv.minigame.MiniGameScreen;

/**
 * The tests' phone: MicroEmulator's default device without a window, in this
 * VM, with a record store in memory. Keys go in as the device sends them.
 */
final class Phone {

	/**
	 * Key codes as the default device sends them; UP and DOWN, -1 and -2, are also what button
	 * indexes 0 and 1 map to.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The default device, counting the vibrations that the game asks of it. */
	public static final class Device extends J2SEDevice {

		/**
		 * Static, so it counts across phones and tests: compare before and after, never with a
		 * fixed number.
		 */
		static int vibrations = 0;

		public boolean vibrate(int duration) {
			vibrations++;
			return true;
		}
	}

	private static Common emulator;

	private Phone() {
	}

	/** A new phone with nothing stored, running the game behind its billing page. */
	static StarTVMIDlet start() {
		// Ends a game still running before a new emulator takes over.
		end();
		emulator = new Common(new EmulatorContext() {
			private final NoUiDisplayComponent display = new NoUiDisplayComponent();

			private final J2SEInputMethod input = new J2SEInputMethod();

			private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

			private final J2SEFontManager fonts = new J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() {
				return display;
			}

			public org.microemu.device.InputMethod getDeviceInputMethod() {
				return input;
			}

			public org.microemu.device.DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public org.microemu.device.FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources come from the running program's class, so the game's files load from
				// this VM's class path.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// The phone opens no link.
				return false;
			}
		});
		// "--rms memory" keeps the record store in memory, so each start() begins with nothing
		// stored. The system class loader keeps the game's classes the same ones the tests cast to
		// and whose static fields they read.
		emulator.initParams(new java.util.ArrayList<>(Arrays.asList("--usesystemclassloader",
				"--rms", "memory", StarTVMIDlet.class.getName())),
				new DeviceEntry("Default device", null,
						"org/microemu/device/default/device.xml", true, false),
				Device.class);
		return restart();
	}

	/** Ends the game and starts it again on the same phone, as a new program. */
	static StarTVMIDlet restart() {
		end();
		// a new program begins without the last one's payment client
		AccountPage.client = null;
		emulator.initMIDlet(true);
		return midlet();
	}

	/** Starts a new phone and goes on to the menu. */
	static StarTVMIDlet toMenu() {
		start();
		return menu();
	}

	/** Goes on with Try from the billing page, without sound, to the menu once its items are in. */
	static StarTVMIDlet menu() {
		awaitScreen(AccountPage.class.getName());
		// Try on the billing page.
		press(RIGHT_SOFT);
		splash(false);
		slideIn();
		return midlet();
	}

	/** Answers the splash's sound question, then Fire leads through its banners and logo to the menu. */
	static void splash(boolean sound) {
		awaitScreen("Splash");
		// Left soft key answers yes to sound, right soft key no.
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		awaitScreen("MainMenu");
	}

	/** Waits for the menu's items to slide in. */
	static void slideIn() {
		Object menu = screen("mainMenuScreen");
		await("the menu's items to slide in", () -> !(Boolean) get(menu, "introShowing"));
	}

	/** Starts a new phone and goes on from the menu's Start into level 1. */
	static MiniGameScreen toLevel() {
		toMenu();
		press(FIRE);
		return play();
	}

	/**
	 * A new phone where the game is saved at the sixth level with this score,
	 * bought, and continued into that level.
	 */
	static MiniGameScreen toLastLevel(int score) {
		StarTVMIDlet first = start();
		// Levels count from 0: 5 is the sixth.
		first.setLevel(5);
		first.setCurrentScore(score);
		first.saveProgress(true);
		restart();
		awaitScreen(AccountPage.class.getName());
		// Delivery is on only for the Buy, and turned off in finally so it does not reach later
		// tests.
		Connection.setDelivering(true);
		try {
			press(LEFT_SOFT);
			splash(false);
		} finally {
			Connection.setDelivering(false);
		}
		slideIn();
		// With a saved game, row 1 is Continue.
		choose(1);
		return play();
	}

	/** Fire through the level's start text, its goal, "ready" and "go", until it runs. */
	static MiniGameScreen play() {
		MiniGameScreen game = levelText();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		await("the level to run", () -> game.getState() == 2);
		return game;
	}

	/** Waits for the level that loads to show its start text. */
	static MiniGameScreen levelText() {
		awaitScreen("Watermelon");
		MiniGameScreen game = (MiniGameScreen) screen("miniGame");
		await("the level's start text", () -> game.getState() == 0);
		return game;
	}

	/** Brings the player to the end of the track with this bonus. */
	static void reachTheEnd(MiniGameScreen game, int bonus) {
		set(game, "bonus", bonus);
		set(game, "caught", true);
	}

	/** Lines of text as one. */
	static String text(Object lines) {
		return String.join(" ", (String[]) lines);
	}

	/** Moves the menu's highlight down from the first item to the row, and chooses it. */
	static void choose(int row) {
		// Counts from the first item, so the highlight must be there when called.
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static void end() {
		// Before the first start there is no game to end.
		if (MIDletBridge.getCurrentMIDlet() instanceof StarTVMIDlet) {
			midlet().notifyDestroyed();
		}
	}

	static StarTVMIDlet midlet() {
		return (StarTVMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static boolean isRunning(MIDlet midlet) {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/** Presses and releases a key, holding it for a few ticks. */
	static void press(int key) {
		// 120 ms down and 120 ms after release give the game's loop time to see both; a press
		// takes about 240 ms.
		hold(key, 120);
	}

	static void hold(int key, long millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		pause(millis);
		display.keyReleased(key);
		// Keeps the next key apart from this one.
		pause(120);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits up to ten seconds for a condition. */
	static void await(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails with the condition's name after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	/** The name of the screen that runs, the loading screen aside; null while none does. */
	static String running() {
		String[][] states = midlet().getCanvas().getScreenStates();
		for (int i = 0; i < states.length; i++) {
			// "4" marks the running screen; the loading screen runs over another and is skipped.
			if ("4".equals(states[i][1]) && !"Loading".equals(states[i][0])) {
				return states[i][0];
			}
		}
		return null;
	}

	/** Waits until the screen whose name begins so runs. */
	static void awaitScreen(String name) {
		// startsWith lets a prefix such as "Watermelon" match the level screen's longer name.
		await(name, () -> running() != null && running().startsWith(name));
	}

	/** The screen of that field of the canvas. */
	static Object screen(String field) {
		return get(midlet().getCanvas(), field);
	}

	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// getDeclaredField sees only a class's own fields, so the search climbs to the
		// superclasses.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				// Lets the tests read and write private fields.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name + " in " + type);
	}
}
