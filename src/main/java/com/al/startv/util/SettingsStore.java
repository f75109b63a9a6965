/*
 * Keeps named byte values across starts of the program in record 1 of the "settings" record store,
 * reached through one shared instance. writeBytes and writeString only stage values in memory, and
 * save merges them over the table that load reads back, then writes the whole table again.
 * readBytes reads the record each time, so a staged value is not seen until it has been saved.
 */
package com.al.startv.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * What the game keeps between starts: named values in one record of the
 * phone's record store. Values written are kept once save() is called.
 */
public final class SettingsStore {

	private static final String STORE_NAME = "settings";

	private static SettingsStore instance;

	/** The values written since the last save. */
	private final Hashtable written = new Hashtable();

	private SettingsStore() {
	}

	public static SettingsStore getInstance() {
		if (instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}

	/** The value saved under key, or null when none was. */
	public byte[] readBytes(String key) {
		return (byte[]) load().get(key);
	}

	public void writeBytes(String key, byte[] value) {
		written.put(key, value);
	}

	public void writeString(String key, String value) {
		try {
			// UnsupportedEncodingException is an IOException, so a failed encoding stages nothing.
			writeBytes(key, value.getBytes("UTF-8"));
		} catch (IOException e) {
		}
	}

	/** Saves the values written beside those saved before. */
	public void save() {
		Hashtable values = load();
		for (Enumeration keys = written.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			// A key staged since the last save replaces the saved value under the same key.
			values.put(key, written.get(key));
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The record holds a count, then for each entry the key in modified UTF-8, the value's
			// length and its bytes; for example, the single entry "level" holding "1" takes 4 + 7
			// + 4 + 1 = 16 bytes.
			out.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				byte[] value = (byte[]) values.get(key);
				out.writeUTF(key);
				out.writeInt(value.length);
				out.write(value);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				// The first save adds the record, which the store numbers 1, and later saves
				// overwrite record 1.
				if (store.getNumRecords() == 0) {
					store.addRecord(record, 0, record.length);
				} else {
					store.setRecord(1, record, 0, record.length);
				}
			} finally {
				store.closeRecordStore();
			}
			// Cleared only after the record was written, so after a failure the staged values stay
			// and the next save writes them again.
			written.clear();
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}

	private static Hashtable load() {
		Hashtable values = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(1)));
				// Reads the entries in the order save wrote them; on a failure, the values read up
				// to that point are returned, or an empty table if there are none.
				for (int count = in.readInt(); count > 0; count--) {
					String key = in.readUTF();
					byte[] value = new byte[in.readInt()];
					in.readFully(value);
					values.put(key, value);
				}
			}
			store.closeRecordStore();
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
		return values;
	}
}
