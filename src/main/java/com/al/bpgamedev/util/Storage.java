/*
 * Loads key=value bundles into one table; several bundles may be opened, a repeated key keeps its
 * latest value, and close empties the table.
 */
package com.al.bpgamedev.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The game's texts. A bundle is the resource "/lang" + language + name + ".txt":
 * UTF-8 lines of key=value.
 */
public final class Storage {

	private final int language;

	private final Hashtable texts = new Hashtable();

	public Storage(int language) {
		this.language = language;
	}

	public void open(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(
				"/lang" + language + name + ".txt");
		if (in == null) {
			throw new IOException("no text bundle " + name);
		}
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer line = new StringBuffer();
		int c;
		do {
			c = reader.read();
			// End of stream also ends an entry, so a last line without a newline is kept.
			if (c == '\n' || c == -1) {
				String entry = line.toString();
				int equals = entry.indexOf('=');
				// A line without '=' or starting with it is skipped, so no key is empty.
				if (equals > 0) {
					texts.put(entry.substring(0, equals),
							entry.substring(equals + 1));
				}
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		} while (c != -1);
		reader.close();
	}

	public String getString(String key) {
		return (String) texts.get(key);
	}

	public void close() {
		texts.clear();
	}
}
