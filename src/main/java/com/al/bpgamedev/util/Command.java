package com.al.bpgamedev.util;

import java.io.ByteArrayOutputStream;

/**
 * A request to change screens: a label, and data holding values that the
 * receiver reads one after another.
 */
public final class Command {

	private static final byte SEPARATOR = ',';

	private final String label;

	private final byte[] data;

	private int position = 0;

	/** The type and the sender are not read by this game. */
	public Command(int type, String label, byte[] data, Object sender) {
		this.label = label;
		this.data = data;
	}

	/** Joins several values into the data of one command. */
	public static byte[] pack(byte[][] values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				out.write(SEPARATOR);
			}
			out.write(values[i], 0, values[i].length);
		}
		return out.toByteArray();
	}

	public String getLabel() {
		return label;
	}

	/** The receiver takes the command; nothing in this game asks afterwards whether it did. */
	public void markHandled() {
	}

	/** Reads the next value of the data as a number. */
	public int getIntValue() {
		int end = position;
		while (end < data.length && data[end] != SEPARATOR) {
			end++;
		}
		int value = Integer.parseInt(new String(data, position, end - position));
		position = end + 1;
		return value;
	}
}
