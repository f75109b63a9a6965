/*
 * Lays out and draws text lists inside a centred popup frame, using static state shared by the
 * whole app, so only one list is tracked at a time. setScreenWidth and setScreenHeight must run
 * before initPopup, which loads the popup image and derives the list box and row counts from it.
 * Each drawScrollableList call records the item count that scrollBy and moveSelection later clamp
 * against. Plain mode treats selectedIndex as the first visible row and scrolls with scrollBy.
 * Condensed mode highlights selectedIndex inside a window that starts at scrollOffset and follows
 * moveSelection or setSelectedIndex.
 */
package com.studio.startv;

import com.al.bpgamedev.util.TextRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ListRenderer {
	
	private static TextRenderer font;
	
	private static Image popupImage;

	private static Sprite popupSprite;
	
	private static int scrollOffset = 0;
	
	private static int selectedIndex = 0;
	
	private static int itemCount = 0;
	
	public static int visibleCount, visibleCountCompact;
	
	private static int screenWidth, screenHeight;
	
	public static int scrollbarOffset = 15;
	
	public static int listOrigin[] = new int[2];
	
	public static int listSize[] = new int[2];
	
	public static int highlightColors[] = new int[] { 0xffffffff, 0xffffb2a4 };
	
	public static int itemPadding = 15;
	
	public static int spacing = 5;
	
	/**
	 * Draws the frame, then centres the text horizontally with its top 10 pixels below the popup's
	 * top edge; a null text leaves just the frame. Anchor 20 is TOP|LEFT.
	 */
	public static final void drawPopupText(Graphics g, String text) {
		
		drawPopupFrame(g, screenWidth, screenHeight);
		if(text != null) {
			font.drawString(g, text, screenWidth/2
					- font.stringWidth(text)/2, 
					screenHeight/2 - getPopupHeight()/2 + 10,
					20);
		}
	}// end drawPopupText

	public static final void drawList(Graphics f, String[] list) {
		drawScrollableList(f, list, false);
	}
	
	public static final void drawScrollableList(Graphics f, String[] list, 
			boolean condensed) {
		// Stored for scrollBy and moveSelection, which have no list of their own to measure.
		itemCount = list.length;
		
		if(condensed) {
			// Rows sit font height plus 4 pixels apart. itemIndex runs from scrollOffset, so
			// scrollOffset plus the rows drawn must stay inside the list.
			for(int i = 0, itemIndex = scrollOffset; 
			i < Math.min(visibleCountCompact, list.length); i++, itemIndex++) {
				if(itemIndex == selectedIndex) {
					f.setColor(0xcd0b60);
					f.fillRoundRect(listOrigin[0], listOrigin[1] - 2
							+ (font.getHeight() + 4) * i, 
							listSize[0], font.getHeight() + 4, 3, 3);
				}

				font.drawString(f, list[itemIndex], 
						screenWidth/2 - font.stringWidth(list[itemIndex])/2, 
						listOrigin[1] + i*(font.getHeight() + 4), 20);
			}
			
			if(list.length > visibleCountCompact) {
				int scrollThumbYPos = 0;
				// The track is split into one step per possible window start, and the thumb takes
				// one step plus the leftover pixels so its last position ends at the track bottom.
				// Example: a 100-pixel track with 10 items and 4 visible gives 7 steps of 14 and a
				// thumb of 14 + 2 = 16; offset 6 puts it at 84 to 100.
				int scrollThumbLength = listSize[1]/(list.length 
						- visibleCountCompact + 1) 
						+ listSize[1]%(list.length - visibleCountCompact + 1);
				if(scrollOffset > 0) {
					scrollThumbYPos = scrollOffset*
						(listSize[1]/(list.length - visibleCountCompact + 1));
				}
				f.setColor(0x000000);
				// The track sits right of the list box, a space width plus scrollbarOffset away,
				// and is 3 pixels wide.
				f.fillRect(listOrigin[0] + listSize[0] 
				                       + font.stringWidth(" ") + scrollbarOffset,
				                       listOrigin[1], 3, listSize[1]);
				f.setColor(0x5a94f9);
				f.fillRect(listOrigin[0] + listSize[0] 
				                       + font.stringWidth(" ") + scrollbarOffset,
				                       listOrigin[1] + scrollThumbYPos, 
				                       3, scrollThumbLength);				
			}
			
			return;
		}
		
		// Here selectedIndex is the top visible row, so selectedIndex plus the rows drawn must not
		// pass the list length; scrollBy keeps that bound.
		for(int i = 0; i < Math.min(visibleCount, list.length); i++) {
			font.drawString(f, list[selectedIndex + i], 
					listOrigin[0], 
					listOrigin[1] + i*(font.getHeight() + 3), 20);
		}
		
		if(list.length > visibleCount) {
			// Multiplying before dividing keeps precision: a 100-pixel track, 10 items, 4 visible
			// and top row 3 give 300/7 = 42.
			int scrollThumbYPos = selectedIndex*listSize[1]
					/(list.length - visibleCount + 1);
			int scrollThumbLength = listSize[1]/(list.length 
					- visibleCount + 1) 
					+ listSize[1]%(list.length - visibleCount + 1);
			f.setColor(0x000000);
			f.fillRect(listOrigin[0] + listSize[0] 
			                       + font.stringWidth(" ") + scrollbarOffset,
			                       listOrigin[1], 3, listSize[1]);
			f.setColor(0x5a94f9);
			f.fillRect(listOrigin[0] + listSize[0] 
			                       + font.stringWidth(" ") + scrollbarOffset, 
			                       listOrigin[1] + scrollThumbYPos, 
			                       3, scrollThumbLength);				
		}
		
	}// end drawScrollableList

	public static final int getPopupHeight() {
		return popupImage.getHeight();
	}
	
	public static final int getPopupWidth() {
		return popupImage.getWidth();
	}

	/**
	 * The popup is built from two halves: the image drawn left of centre and a mirrored sprite of
	 * it right of centre, so its full width is twice the image width.
	 */
	private static void drawPopupFrame(Graphics g, int screenWidth, 
			int screenHeight) {
		
		g.drawImage(popupImage, screenWidth/2 - popupImage.getWidth(), 
				screenHeight/2 - popupImage.getHeight()/2, 20);
		popupSprite.setPosition(screenWidth/2, 
				screenHeight/2 - popupSprite.getHeight()/2);
		popupSprite.paint(g);
	}
	
	/**
	 * Clamps the top row to 0 through itemCount - visibleCount, and lists that fit on one screen
	 * stay at 0. itemCount comes from the last draw, so it is 0 after resetList.
	 */
	public static final void scrollBy(int dy) {
		selectedIndex += dy;

		if(itemCount > visibleCount) {
			if(selectedIndex < 0) selectedIndex = 0;
			if(selectedIndex > itemCount - visibleCount) {
				selectedIndex = itemCount - visibleCount;
			}
		} else {
			selectedIndex = 0;
		}
	}
	
	/**
	 * Keeps the selection in 0 through itemCount - 1, then moves the window by one row when the
	 * selection leaves it. Example: with 4 compact rows and offset 0, moving selection 3 down to 4
	 * gives 5 > 4, so the offset becomes 1.
	 */
	public static final void moveSelection(int dy) {
		selectedIndex += dy;
		
		if(selectedIndex < 0) {
			selectedIndex = 0;
		}
		if(selectedIndex > itemCount - 1) {
			selectedIndex = itemCount - 1;
		}
		
		if(selectedIndex + 1 > scrollOffset + visibleCountCompact) {
			scrollOffset++;
		}
		
		if(selectedIndex < scrollOffset) {
			scrollOffset--;
		}
	}

	/**
	 * Puts a selection past the first page on the bottom row of the window: with 4 compact rows,
	 * index 6 gives offset 3. An index on the first page leaves the offset as it was.
	 */
	public static final void setSelectedIndex(int index) {
		selectedIndex = index;
		if(selectedIndex + 1 > visibleCountCompact) {
			scrollOffset = selectedIndex + 1 - visibleCountCompact; 
		}
	}
	
	public static final int getSelectedIndex() {
		return selectedIndex;
	}
	
	public static final void resetList() {
		selectedIndex = 0;
		itemCount = 0;
		scrollOffset = 0;
	}
	
	public static final void initPopup() {
		// Reads the shared text renderer, so the canvas must have created it before this call.
		font = StarTVCanvas.getTextRenderer();
		try {
			popupImage = Image.createImage("/popup.png");
			popupSprite = new Sprite(popupImage);
			popupSprite.setTransform(Sprite.TRANS_MIRROR);
		} catch(IOException e) {}
		
		// The list box is inset 40 pixels on each side of the two-half popup and 55 pixels at top
		// and bottom; a popup image 200 pixels high gives a box 90 high.
		listOrigin[0] = screenWidth/2 - getPopupWidth() + 40;
		listOrigin[1] = screenHeight/2 - getPopupHeight()/2 + 55;
		listSize[0] = getPopupWidth()*2 - 80;
		listSize[1] = screenHeight/2 + getPopupHeight()/2 - listOrigin[1] - 55;
		
		// Example: a 15-pixel font fits 90/18 = 5 plain rows and 90/19 = 4 condensed rows.
		visibleCount = listSize[1]/(font.getHeight() + 3);
		visibleCountCompact = listSize[1]/(font.getHeight() + 4);
	}

	public static final void setScreenWidth(int screenWidth) {
		ListRenderer.screenWidth = screenWidth;
	}

	public static final void setScreenHeight(int screenHeight) {
		ListRenderer.screenHeight = screenHeight;
	}
}// end ListRenderer
