package com.norbelio.pa.client;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The payment client. It sends the purchase as a binary SMS on A2Closure's
 * thread; a purchase that went through is kept in the client's own record
 * store, so that the next start reads it back.
 */
public final class PaClient {

	/** Where the purchase goes and what it says. */
	private static final String ADDRESS = "sms://+4470000000:16000";

	private static final String PAYLOAD = "PA BUY STARTV WATERMELON";

	private static final String STORE_NAME = "pa";

	/** State of a client whose purchase went through. */
	private static final int PAID = 1;

	private static boolean busy = false;

	private static boolean sendInProgress = false;

	private int state = 0;

	/** Reads back a purchase kept from an earlier start. */
	public void init(MIDlet midlet) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				state = store.getRecord(1)[0];
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/** Sends the purchase, unless a send is under way. */
	public void connect() {
		if (busy || sendInProgress) {
			return;
		}
		busy = true;
		new A2Closure(this, state).start();
	}

	/** Ends what a send left under way, so that a later client can send. */
	public void disconnect() {
		busy = false;
		sendInProgress = false;
	}

	/** 1 once the purchase went through. */
	public int getState() {
		return state;
	}

	static String getAddress(PaClient client) {
		return ADDRESS;
	}

	static byte[] getPayload(PaClient client) {
		return PAYLOAD.getBytes();
	}

	static void setSendInProgress(boolean inProgress) {
		sendInProgress = inProgress;
	}

	static void setStatus(PaClient client, int status) {
		client.state = status;
	}

	static void setBusy(boolean isBusy) {
		busy = isBusy;
	}

	/** Keeps a purchase that went through. */
	static void onSendFinished(PaClient client) {
		if (client.state != PAID) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[] { PAID }, 0, 1);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
