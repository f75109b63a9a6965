package com.al.bpgamedev.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Measures, wraps and draws the game's texts in the phone's font. */
public final class TextRenderer {

	private static final int TEXT_COLOR = 0x000000;

	private Font font = Font.getDefaultFont();

	/** The texts come from the storage; this renderer needs none of its own. */
	public TextRenderer(Storage storage) {
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(TEXT_COLOR);
		g.drawString(text, x, y, anchor);
	}

	/** Breaks a text into lines no wider than width, between words and at each "\n". */
	public String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int paragraph = 0;
		while (paragraph <= text.length()) {
			int end = text.indexOf('\n', paragraph);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			for (int word = paragraph; word < end;) {
				int space = text.indexOf(' ', word);
				if (space < 0 || space > end) {
					space = end;
				}
				String next = text.substring(word, space);
				if (line.length() > 0
						&& font.stringWidth(line + " " + next) > width) {
					lines.addElement(line);
					line = next;
				} else {
					line = line.length() > 0 ? line + " " + next : next;
				}
				word = space + 1;
			}
			lines.addElement(line);
			paragraph = end + 1;
		}
		String[] wrapped = new String[lines.size()];
		lines.copyInto(wrapped);
		return wrapped;
	}
}
