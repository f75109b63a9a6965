/*
 * Drives the billing page on the emulated phone. Try goes on without paying, and Buy stays on the
 * page until the emulated SMS connection delivers; the purchase then outlives a restart. Starting
 * the second level unpaid ends the trial for good, and the menu's buy item leads to the page and
 * back.
 */
package com.studio.startv;

import static com.studio.startv.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import com.al.startv.minigame.MiniGameScreen;

/** The billing page, the purchase and the trial. */
public class BillingTest {

	@Test
	public void tryGoesOnToTheSplash() {
		start();
		awaitScreen(AccountPage.class.getName());
		press(RIGHT_SOFT);
		awaitScreen("Splash");
		assertFalse(AccountPage.isConnected());
	}

	@Test
	public void buyIsRefusedByTheNetworkAndGoesOnOnceItDelivers() {
		start();
		awaitScreen(AccountPage.class.getName());
		press(LEFT_SOFT);
		pause(500);
		// A refused send leaves the connection state at 0 and keeps the billing page running.
		assertEquals(0, AccountPage.getConnectionState());
		assertEquals(AccountPage.class.getName(), running());
		Connection.setDelivering(true);
		try {
			press(LEFT_SOFT);
			awaitScreen("Splash");
			assertTrue(AccountPage.isConnected());
		} finally {
			// Delivering is static emulator state, so it is switched off again even when an
			// assertion fails.
			Connection.setDelivering(false);
		}
		// restart drops the payment client, so the purchase seen afterwards comes from what was
		// stored.
		restart();
		awaitScreen("Splash");
		assertTrue(AccountPage.isConnected());
	}

	@Test
	public void startingTheSecondLevelUnpaidEndsTheTrialForGood() {
		StarTVMIDlet first = start();
		first.setLevel(1);
		// Level 1 is the second level, counting from 0.
		first.saveProgress(true);
		StarTVMIDlet midlet = restart();
		menu();
		choose(1);
		MiniGameScreen game = levelText();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		awaitScreen(AccountPage.class.getName());
		assertTrue(midlet.isTrialOver());

		StarTVMIDlet next = restart();
		assertTrue(next.isTrialOver());
		awaitScreen(AccountPage.class.getName());
		// Once the trial is over, the page offers only Buy and Exit, and Exit on the right soft
		// key ends the program.
		assertArrayEquals(new String[] { "Buy", "Exit" },
				(String[]) get(next.getCanvas(), "softKeys"));
		press(RIGHT_SOFT);
		await("the program to end", () -> !isRunning(next));
	}

	@Test
	public void theMenusBuyItemOpensTheBillingPageAndTryReturns() {
		toMenu();
		choose(7);
		awaitScreen(AccountPage.class.getName());
		press(RIGHT_SOFT);
		awaitScreen("MainMenu");
	}
}
