/*
 * Runs the game's main menu: loads its images and music while reporting progress, plays an intro
 * in which menu slabs slide up one after another, then shows a scrolling column of menu rows. A
 * row index, `selected`, is turned into an item id on each key press. Activating an item either
 * switches to another screen through a `Command` handed to the canvas, or opens an overlay. Each
 * overlay (about pages, level list, help, settings, info, new-game question) is tracked by a
 * boolean flag or by the `phase` byte. `handleKeyAction` and `handleCommand` change those flags,
 * and `renderScene` picks exactly one painter by testing them in a fixed order.
 */
package com.studio.startv;

import com.al.bpgamedev.util.Command;
import com.al.bpgamedev.util.ProgressSource;
import com.al.bpgamedev.util.TextRenderer;
import com.al.startv.minigame.MiniGameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements `ProgressSource` so the loading percentage set step by step in `enterScene` can be
 * read back through `getProgress`.
 */
public final class MainMenuScreen extends com.al.bpgamedev.GameScreen
	implements ProgressSource {
	private String[] description;
	/**
	 * -1 means the about view is closed; 0 is the about topic list, 1 a topic's text, 2 the level
	 * list reached from topic 1, and 3 one level's text.
	 */
	private byte phase = -1;
	private boolean infoOpen = false;
	private boolean subMenuOpen = false;
	private boolean helpOpen = false;
	private boolean settingsOpen = false;
	private boolean scrollOpen = false;
	/**
	 * Starts true so the first frames play the sliding intro before the menu accepts item
	 * selection.
	 */
	private boolean introShowing = true;
	private boolean modeSelect = false;
	/**
	 * True selects the shorter `shortItemFrames` list, which has no Continue row.
	 */
	private boolean noSavedGame;
	/**
	 * 1 means on and -1 off, so a toggle is a multiplication by -1; `vibrateState` uses the same
	 * encoding.
	 */
	private byte soundState = 1;
	private byte vibrateState = 1;
	private int chosenIndex = 0;
	/**
	 * Row index into whichever frame list is in use, counted from the top of the whole list, not
	 * the visible window.
	 */
	private int selected = 0;
	/**
	 * `savedIndex` and `savedSubIndex` remember the about-list and level-list selections so Back
	 * can restore them.
	 */
	private int savedIndex = 0;
	private int savedSubIndex = 0;
	/**
	 * Static, so the level read from the midlet in `enterScene` is what Continue passes to the
	 * game screen.
	 */
	public static int savedLevel = 0;
	private TextRenderer renderer;
	private int scrollPos = 0;
	private int progress = 0;
	private Sprite itemSprite;
	private Sprite slideSprite;
	private Image background;
	/**
	 * Number of row slots shown at once; lowered to 3 in `enterScene` when the screen height is
	 * not 220.
	 */
	private byte visibleCount = 4;
	private byte itemTopY = 25;
	/**
	 * One entry per row, giving the frame pair in `menu_c.png`: value times 2 is the normal frame
	 * and the next frame is the highlighted one.
	 */
	private byte[] shortItemFrames = { 0, 8, 11, 7, 4, 3, 6 };
	/**
	 * Same as `shortItemFrames` but with an extra second row for Continue.
	 */
	private byte[] itemFrames = { 0, 5, 8, 11, 7, 4, 3, 6 };
	private byte firstVisible = 0;
	/**
	 * Item id derived from `selected` on every key press and compared with the `item*` fields
	 * below.
	 */
	private int activeItem = 0;
	/**
	 * In the short list these ids equal row indices. Continue uses 9, which the full list reaches
	 * only through the explicit row-1 case.
	 */
	private byte itemStart = 0;
	private byte itemOptions = 1;
	private byte itemHighScore = 2;
	private byte itemSettings = 3;
	private byte itemAbout = 4;
	private byte itemInfo = 5;
	private byte itemExit = 6;
	private byte itemContinue = 9;
	private byte itemBilling = 7;
	/**
	 * Base frame pairs for the sound and vibration rows of the settings overlay.
	 */
	private byte[] settingsItems = { 1, 9 };
	private byte settingsCursor = 0;
	/**
	 * Resting y of each visible row slot, filled in `enterScene`.
	 */
	private int[] itemY;
	/**
	 * Intro tuning: slides start at y 210, a new slide starts every 5 ticks, and the initial speed
	 * is 30 px per painted frame.
	 */
	private int slideStartY = 210;
	private int spawnInterval = 5;
	private int slideSpeed = 30;
	private byte holdFrames = 1;
	/**
	 * Pixels per frame a slide moves back down after overshooting its slot.
	 */
	private byte riseStep = 8;
	private byte overshoot = 10;
	private int deceleration = 10;
	/**
	 * Per-slot intro state, indexed by slot. The arrays are created in `enterScene` once
	 * `visibleCount` is final.
	 */
	private int[] slideY;
	private byte[] slideState;
	private byte spawnedCount = 0;
	private byte[] holdCounter;
	private int[] slideVelocity;
	/**
	 * Starts at -1. Since -1 % 5 is -1 in Java, no slide spawns until `update` has advanced it to
	 * 0.
	 */
	private int tickCount = -1;
	private String bgmResource = "/BTC_background_1.mid";
	/**
	 * True only while background music loaded by this screen is playing. It is used so settings
	 * changes neither start the music twice nor close it twice.
	 */
	private boolean musicStarted = false;
	/**
	 * Negative, so neighbouring row slabs overlap by 2 px.
	 */
	private int itemGap = -2;
	/**
	 * Copy of the first `getUnlockLevel() + 1` level names, used by the level selector.
	 */
	private String[] levelNames;

	public MainMenuScreen(boolean noSavedGame) {
		super("MainMenu");
		this.noSavedGame = noSavedGame;
		this.renderer = StarTVCanvas.getTextRenderer();
	}

	/**
	 * Mirrors the midlet's sound setting into the +1/-1 encoding used for painting and toggling.
	 */
	private void updateSoundState() {
		if (!((StarTVMIDlet) getCanvas().getMidlet()).isSoundOn()) {
			this.soundState = -1;
		} else {
			this.soundState = 1;
		}
	}

	private void updateVibrateState() {
		if (!((StarTVMIDlet) getCanvas().getMidlet()).isVibrationOn()) {
			this.vibrateState = -1;
		} else {
			this.vibrateState = 1;
		}
	}

	/**
	 * Drops every image, sprite and array reference and closes the canvas sounds. `musicStarted`
	 * is cleared so a later settings change can start the music again.
	 */
	public final void releaseResources() {
		this.itemSprite = null;
		this.slideSprite = null;
		this.description = null;
		this.levelNames = null;
		this.background = null;
		this.shortItemFrames = null;
		this.itemFrames = null;
		this.settingsItems = null;
		this.itemY = null;
		this.slideY = null;
		this.slideState = null;
		this.holdCounter = null;
		this.slideVelocity = null;
		this.background = null;
		((StarTVCanvas) getCanvas()).closeSounds();
		this.musicStarted = false;
		System.gc();
	}

	/**
	 * Loads resources in a fixed order, setting progress after each step. A failure inside the try
	 * skips the remaining loads but not the array setup that follows.
	 */
	protected final void enterScene() {
		try {
			setProgress(0);
			// When not connected, both lists gain a trailing row with frame pair 12. That row maps
			// to item id 7 (Billing) in either list.
			if (!AccountPage.isConnected()) {
				this.shortItemFrames = null;
				this.itemFrames = null;
				this.shortItemFrames = new byte[] { 0, 8, 11, 7, 4, 3, 6, 12 };
				this.itemFrames = new byte[] { 0, 5, 8, 11, 7, 4, 3, 6, 12 };
			}

			// The saved level is only read when a saved game exists; otherwise `savedLevel` keeps
			// its previous static value.
			if (!this.noSavedGame) {
				setSavedLevel(((StarTVMIDlet) getCanvas().getMidlet()).getLevel());
			}

			this.background = Image.createImage("/MainMenu_02.png");
			setProgress(20);
			Image spriteImage1 = Image.createImage("/menu_c.png");
			// `menu_c.png` is a grid of 2 columns by 13 rows. Frames are numbered row by row, so
			// item pair n uses frame 2n (left, normal) and 2n+1 (right, highlighted).
			this.itemSprite = new Sprite(spriteImage1,
					spriteImage1.getWidth() / 2, spriteImage1.getHeight() / 13);
			setProgress(40);
			Image spriteImage2 = Image.createImage("/MainMenu_01.png");
			// `MainMenu_01.png` holds three stacked slab frames: 0 normal, 1 selected, 2 used
			// while a slide holds during the intro.
			this.slideSprite = new Sprite(spriteImage2, spriteImage2.getWidth(),
					spriteImage2.getHeight() / 3);
			setProgress(60);
			if (((StarTVMIDlet) getCanvas().getMidlet()).isSoundOn()) {
				((StarTVCanvas) getCanvas()).loadSound(this.bgmResource);
				((StarTVCanvas) getCanvas()).playSound(this.bgmResource, -1);
				this.musicStarted = true;
			}

			if (getScreenHeight() != 220) {
				this.visibleCount = 3;
			}
		} catch (Exception e) {
		}

		setProgress(80);
		updateSoundState();
		updateVibrateState();
		// These arrays are sized here, after the try, because `visibleCount` may have been changed
		// inside it.
		this.itemY = new int[this.visibleCount];
		this.slideY = new int[this.visibleCount];
		this.slideState = new byte[this.visibleCount];
		this.holdCounter = new byte[this.visibleCount];
		this.slideVelocity = new int[this.visibleCount];

		for (int i = 0; i < this.visibleCount; i++) {
			// Example: with a 40 px slab and gap -2, the slots sit at y 25, 63, 101 and 139.
			this.itemY[i] = (this.itemTopY + (this.slideSprite.getHeight() + this.itemGap)
					* i);
			this.slideY[i] = this.slideStartY;
			this.slideState[i] = 0;
			this.holdCounter[i] = 0;
			this.slideVelocity[i] = this.slideSpeed;
		}

		this.tickCount = -1;
		// An unlock level of -1 gives an empty array; in that case Options opens help instead of
		// the level list.
		this.levelNames = new String[((StarTVMIDlet) getCanvas().getMidlet()).getUnlockLevel() + 1];

		for (int i = 0; i < this.levelNames.length; i++) {
			this.levelNames[i] = StarTVCanvas.levelNames[i];
		}

		setProgress(100);
	}

	/**
	 * Each call blocks the calling thread for 100 ms, so `enterScene`'s up to six calls add at
	 * least that many tenths of a second.
	 */
	public final void setProgress(int value) {
		this.progress = value;

		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
	}

	public final int getProgress() {
		return this.progress;
	}

	public final void endIntro() {
		this.introShowing = false;
	}

	/**
	 * Writes the static field shared by all instances.
	 */
	public final void setSavedLevel(int level) {
		savedLevel = level;
	}

	/**
	 * Key code -5 activates or confirms, -1 moves up and -2 moves down. Activation of a menu item
	 * only happens when no overlay is open; otherwise the key goes to the open overlay.
	 */
	public final void handleKeyAction(int keyCode, long timestamp) {

		// the full menu shows Continue as its second row
		if (!this.noSavedGame) {
			// Example for the full list: row 0 is Start, row 1 is Continue, row 3 becomes id 2
			// (High score), and row 8 becomes id 7 (Billing).
			if (this.selected == 0) {
				this.activeItem = this.itemStart;
			} else if (this.selected == 1) {
				this.activeItem = this.itemContinue;
			} else {
				this.activeItem = (this.selected - 1);
			}
		} else {
			this.activeItem = this.selected;
		}

		byte[][] params;
		if ((keyCode == -5) && (!this.infoOpen) && (this.phase < 0)
				&& (!this.settingsOpen) && (!this.introShowing)
				&& (!this.subMenuOpen) && (!this.helpOpen)) {
			if (this.activeItem == this.itemStart) {
				if (this.noSavedGame) {
					MiniGameScreen.practiceMode = false;
					// Two packed fields for the game screen: a leading "0" (the level selector
					// sends "1") and the start level.
					params = new byte[2][0];
					params[0] = String.valueOf(0).getBytes();
					params[1] = String.valueOf(0).getBytes();
					((StarTVCanvas) getCanvas()).switchScreen(new Command(1,
							"MiniGame",
							Command.pack(params), null),
							this, getCanvas());
				} else {
					// With a saved game, Start first asks a yes/no question; the answer arrives in
					// `handleCommand` as -6 or -7.
					this.modeSelect = true;
					this.description = this.renderer.wrapText(StarTVCanvas.newGameQuestion,
							ListRenderer.listSize[0]);
					((StarTVCanvas) getCanvas()).setLeftRightButtons(
							StarTVCanvas.yesLabel, StarTVCanvas.noLabel);
				}
			} else if (this.activeItem == this.itemContinue) {
				MiniGameScreen.practiceMode = false;
				params = new byte[2][0];
				params[0] = String.valueOf(0).getBytes();
				params[1] = String.valueOf(savedLevel).getBytes();
				((StarTVCanvas) getCanvas()).switchScreen(new Command(1,
						"MiniGame",
						Command.pack(params), null), this, getCanvas());
			} else if (this.activeItem == this.itemExit) {
				if (((StarTVMIDlet) getCanvas().getMidlet()).isSoundOn()) {
					((StarTVCanvas) getCanvas()).stopSounds();
				}
				((StarTVCanvas) getCanvas()).switchScreen(
						new Command(1, "LogoutRequest",
						null, null), this,
						getCanvas());
			} else if (this.activeItem == this.itemHighScore) {
				// Registers this screen's name so the high-score screen can come back here.
				getCanvas().setReturnScreen(getName());
				((StarTVCanvas) getCanvas()).switchScreen(
						new Command(1, "HighScore",
						Integer.toString(0).getBytes(), null), this,
						getCanvas());
			} else if (this.activeItem == this.itemSettings) {
				this.settingsOpen = true;
				((StarTVCanvas) getCanvas()).setLeftRightButtons(
						StarTVCanvas.menuLabel, null);
			} else if (this.activeItem == this.itemAbout) {
				this.phase = 0;
				((StarTVCanvas) getCanvas()).setLeftRightButtons(
						StarTVCanvas.menuLabel, null);
			} else if (this.activeItem == this.itemInfo) {
				this.infoOpen = true;
				((StarTVCanvas) getCanvas()).setLeftRightButtons(
						StarTVCanvas.menuLabel, null);
				this.description = this.renderer.wrapText(StarTVCanvas.messageText,
						ListRenderer.listSize[0]);
			} else if (this.activeItem == this.itemOptions) {
				// Help text is shown instead of the level list while no level is unlocked.
				if (((StarTVMIDlet) getCanvas().getMidlet()).getUnlockLevel() == -1) {
					this.helpOpen = true;
				} else {
					this.subMenuOpen = true;
				}
				((StarTVCanvas) getCanvas()).setLeftRightButtons(
						StarTVCanvas.menuLabel, null);
			} else if (this.activeItem == this.itemBilling) {
				((StarTVCanvas) getCanvas()).switchScreen(new Command(1,
						"Billing",
						null, null), this, getCanvas());
			}
		} else {
			if (this.introShowing) {
				switch (keyCode) {
				case -5:
					// Select skips the intro; the slide animation simply stops being painted.
					this.introShowing = false;
					break;
				}
			} else if (this.phase != -1) {
				switch (keyCode) {
				case -5:
					// Topic 1 opens the nested level list with the last chosen level preselected;
					// any other topic opens its text page.
					if (this.phase == 0) {
						this.chosenIndex = ListRenderer
								.getSelectedIndex();
						ListRenderer.resetList();
						this.savedIndex = this.chosenIndex;
						if (this.chosenIndex == 1) {
							this.chosenIndex = this.savedSubIndex;
							ListRenderer.setSelectedIndex(this.chosenIndex);
							this.phase = 2;
						} else {
							this.phase = 1;
							// The stored text marks line breaks with `lineBreak`, which is turned
							// into real newlines before wrapping to the list width.
							String replaced = StarTVCanvas.replaceAll(
									StarTVCanvas.aboutPages[this.chosenIndex],
									StarTVCanvas.lineBreak, "\n");
							this.description = this.renderer.wrapText(replaced,
									ListRenderer.listSize[0]);
						}
						((StarTVCanvas) getCanvas()).setLeftRightButtons(
								StarTVCanvas.menuLabel, StarTVCanvas.backLabel);
					} else if (this.phase == 2) {
						this.chosenIndex = ListRenderer
								.getSelectedIndex();
						ListRenderer.resetList();
						this.savedSubIndex = this.chosenIndex;
						this.phase = 3;
						String replaced = StarTVCanvas.replaceAll(
								StarTVCanvas.levelTexts[this.chosenIndex],
								StarTVCanvas.lineBreak, "\n");
						this.description = this.renderer.wrapText(replaced,
								ListRenderer.listSize[0]);
						((StarTVCanvas) getCanvas()).setLeftRightButtons(
								StarTVCanvas.menuLabel, StarTVCanvas.backLabel);
					}

					break;
				case -1:
					if (this.phase == 0) {
						ListRenderer.moveSelection(-1);
					} else if (this.phase == 1) {
						ListRenderer.scrollBy(-1);
					} else if (this.phase == 2) {
						ListRenderer.moveSelection(-1);
					} else if (this.phase == 3) {
						ListRenderer.scrollBy(-1);
					}

					break;
				case -2:
					if (this.phase == 0) {
						ListRenderer.moveSelection(1);
					} else if (this.phase == 1) {
						ListRenderer.scrollBy(1);
					} else if (this.phase == 2) {
						ListRenderer.moveSelection(1);
					} else if (this.phase == 3) {
						ListRenderer.scrollBy(1);
					}

					break;
				}

			} else if (this.modeSelect) {
				switch (keyCode) {
				case -1:
					ListRenderer.scrollBy(-1);
					break;
				case -2:
					ListRenderer.scrollBy(1);
					break;
				}
			} else if (this.helpOpen) {
				switch (keyCode) {
				case -1:
					ListRenderer.scrollBy(-1);
					break;
				case -2:
					ListRenderer.scrollBy(1);
					break;
				}
			} else if (this.subMenuOpen) {
				switch (keyCode) {
				case -1:
					ListRenderer.moveSelection(-1);
					break;
				case -2:
					ListRenderer.moveSelection(1);
					break;
				case -5:
					// The list index itself is sent as the level number, together with a leading
					// "1".
					if (ListRenderer.getSelectedIndex() <= this.levelNames.length) {
						params = new byte[2][0];
						params[0] = String.valueOf(1).getBytes();
						params[1] = String.valueOf(ListRenderer
								.getSelectedIndex()).getBytes();
						ListRenderer.resetList();
						((StarTVCanvas) getCanvas()).switchScreen(new Command(
								1,
								"MiniGame",
								Command.pack(params),
								null), this, getCanvas());
					}

					break;
				}
			} else if (this.settingsOpen) {
				switch (keyCode) {
				case -1:
					// The cursor is clamped to 0..`settingsItems.length - 1`, so up at the top and
					// down at the bottom do nothing.
					if (this.settingsCursor > 0) {
						this.settingsCursor = (byte) (this.settingsCursor - 1);
					}
					break;
				case -2:
					if (this.settingsCursor < this.settingsItems.length - 1) {
						this.settingsCursor = (byte) (this.settingsCursor + 1);
					}
					break;
				case -5:
					switch (this.settingsCursor) {
					case 0:
						// Example: 1 * -1 = -1 writes sound off. Re-reading afterwards keeps
						// `soundState` equal to what the midlet reports.
						this.soundState = (byte) (this.soundState * -1);
						boolean soundOn;
						if (this.soundState == 1)
							soundOn = true;
						else {
							soundOn = false;
						}
						((StarTVMIDlet) getCanvas().getMidlet()).setSoundOn(soundOn);
						updateSoundState();
						break;
					case 1:
						this.vibrateState = (byte) (this.vibrateState * -1);
						if (this.vibrateState == 1) {
							((StarTVMIDlet) getCanvas().getMidlet())
									.setVibrationOn(true);
						} else {
							((StarTVMIDlet) getCanvas().getMidlet())
									.setVibrationOn(false);
						}
						updateVibrateState();
					}

					break;
				}
			} else if (this.scrollOpen) {
				switch (keyCode) {
				case -1:
					if (this.scrollPos > 0) {
						this.scrollPos -= 1;
					}
					break;
				case -2:
					if (this.scrollPos + ListRenderer.visibleCount < this.description.length) {
						this.scrollPos += 1;
					}
					break;
				}
			} else if (this.infoOpen) {
				switch (keyCode) {
				case -1:
					ListRenderer.scrollBy(-1);
					break;
				case -2:
					ListRenderer.scrollBy(1);
					break;
				}
			}

			// move the highlight and scroll the visible window of the main menu
			if ((!this.infoOpen) && (this.phase < 0) && (!this.scrollOpen)
					&& (!this.settingsOpen) && (!this.introShowing)
					&& (!this.subMenuOpen) && (!this.helpOpen) && (!this.modeSelect)) {
				if (keyCode == -1) {
					if (this.selected >= 1) {
						this.selected -= 1;
						// Short list: scrolls up once `selected + visibleCount <= length - 1`.
						// Example with 7 rows and 4 visible: from row 4 up to 3 nothing moves,
						// then at row 2 the window returns to the top.
						if (this.noSavedGame) {
							if (this.selected + this.visibleCount <= this.shortItemFrames.length - 1) {
								if (this.firstVisible > 0) {
									this.firstVisible = (byte) (this.firstVisible - 1);
								}
							}
						} else if ((this.selected + this.visibleCount <= this.itemFrames.length - 1)
								&& (this.firstVisible > 0)
								&& (this.selected == this.firstVisible - 1)) {
							this.firstVisible = (byte) (this.firstVisible - 1);
						}
					}
				} else if (keyCode == -2) {
					if (this.noSavedGame) {
						if (this.selected < this.shortItemFrames.length - 1) {
							this.selected += 1;

							// Short list: after row `visibleCount` every step down moves the
							// window too, capped at `length - visibleCount` (3 for 7 rows and 4
							// visible).
							if (this.selected - this.visibleCount >= 0) {
								if (this.firstVisible < this.shortItemFrames.length
										- this.visibleCount) {
									this.firstVisible = (byte) (this.firstVisible + 1);
								}
							}
						}
					} else if (this.selected < this.itemFrames.length - 1) {
						this.selected += 1;

						if (this.selected - this.visibleCount >= 0) {
							if (this.firstVisible < this.itemFrames.length
									- this.visibleCount) {
								// Full list: scrolls down only when the selection steps just past
								// the bottom slot. Example: row 3 to 4 with `firstVisible` 0 gives
								// `firstVisible` 1.
								if (this.selected == this.firstVisible
										+ this.visibleCount)
									this.firstVisible = (byte) (this.firstVisible + 1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the soft keys: -6 confirms the new-game question or closes the open overlay, and -7
	 * cancels the question or goes back one about level.
	 */
	protected final void handleCommand(int keyCode, String label) {
		if ((this.phase < 0) && (!this.infoOpen) && (!this.settingsOpen)
				&& (!this.subMenuOpen) && (!this.helpOpen)) {
			if (this.modeSelect)
				if (keyCode == -6) {
					// Starting a new game over a saved one resets the stored level to -1 and the
					// score to 0, and saves that before switching screens.
					MiniGameScreen.practiceMode = false;
					byte[][] params = new byte[2][0];
					params[0] = String.valueOf(0).getBytes();
					params[1] = String.valueOf(0).getBytes();
					((StarTVMIDlet) getCanvas().getMidlet()).setLevel(-1);
					((StarTVMIDlet) getCanvas().getMidlet()).setCurrentScore(0);
					((StarTVMIDlet) getCanvas().getMidlet()).saveProgress(false);
					((StarTVCanvas) getCanvas()).switchScreen(new Command(1,
							"MiniGame",
							Command.pack(params), null), this,
							getCanvas());
				} else if (keyCode == -7) {
					((StarTVCanvas) getCanvas()).setLeftRightButtons(null, null);
					this.modeSelect = false;
				}
		} else if ((keyCode == -7) && (this.phase > 0)) {
			ListRenderer.resetList();
			if ((this.phase == 1) || (this.phase == 2)) {
				this.phase = 0;
				this.chosenIndex = this.savedIndex;
				((StarTVCanvas) getCanvas()).setLeftRightButtons(
						StarTVCanvas.menuLabel, null);
			} else if (this.phase == 3) {
				this.phase = 2;
				this.chosenIndex = this.savedSubIndex;
				((StarTVCanvas) getCanvas()).setLeftRightButtons(
						StarTVCanvas.menuLabel, StarTVCanvas.backLabel);
			}

			ListRenderer.setSelectedIndex(this.chosenIndex);
		} else if (keyCode == -6) {
			((StarTVCanvas) getCanvas()).setLeftRightButtons(null, null);
			if (this.settingsOpen) {
				if (((StarTVMIDlet) getCanvas().getMidlet()).isSoundOn()) {
					if (!this.musicStarted) {
						((StarTVCanvas) getCanvas())
								.loadSound(this.bgmResource);
						((StarTVCanvas) getCanvas()).playSound(
								this.bgmResource, -1);
						this.musicStarted = true;
					}
				} else if (this.musicStarted) {
					((StarTVCanvas) getCanvas()).closeSounds();
					this.musicStarted = false;
				}

				((StarTVMIDlet) getCanvas().getMidlet()).saveSound();
			}

			this.settingsOpen = false;
			this.infoOpen = false;
			this.phase = -1;
			this.subMenuOpen = false;
			this.helpOpen = false;
			this.chosenIndex = 0;
			this.savedIndex = 0;
			this.savedSubIndex = 0;
			ListRenderer.resetList();
		}
	}

	/**
	 * Advances the intro tick counter from 0 to 99 and wraps it, requesting garbage collection at
	 * each wrap. `paintIntro` reads the counter to spawn slides.
	 */
	public final void update() {
		if (this.introShowing)
			if (this.tickCount == 99) {
				this.tickCount = 0;
				System.gc();
			} else {
				this.tickCount += 1;
			}
	}

	/**
	 * The order of the tests sets precedence: intro, info, about, level list, help, settings,
	 * new-game question, then the main menu.
	 */
	public final void renderScene(Graphics g) {
		((StarTVCanvas) getCanvas()).drawBackground(g);

		if (this.introShowing) {
			paintIntro(g);
		} else if (this.infoOpen) {
			paintInfo(g);
		} else if (this.phase >= 0) {
			paintAbout(g);
		} else if (this.subMenuOpen) {
			paintLevelList(g);
		} else if (this.helpOpen) {
			paintHelp(g);
		} else if (this.settingsOpen) {
			paintSettings(g);
		} else if (this.modeSelect) {
			paintDescription(g);
		} else
			paintMainMenu(g);
	}

	/**
	 * An empty title string, unlike the null passed by the other overlays.
	 */
	public final void paintDescription(Graphics graphics) {
		ListRenderer.drawPopupText(graphics, "");
		ListRenderer.drawList(graphics, this.description);
	}

	public final void paintLevelList(Graphics graphics) {
		ListRenderer.drawPopupText(graphics, null);
		// Draws the icon of the currently selected menu row as the popup's header.
		paintCursor(graphics, this.selected);
		ListRenderer.drawScrollableList(graphics, this.levelNames, true);
	}

	public final void paintHelp(Graphics graphics) {
		ListRenderer.drawPopupText(graphics, null);
		paintCursor(graphics, this.selected);
		ListRenderer.drawList(graphics, StarTVCanvas.messageLines);
	}

	/**
	 * Phase 2 lists all level names from the canvas, not just the unlocked ones.
	 */
	public final void paintAbout(Graphics graphics) {
		if (this.phase == 0) {
			ListRenderer.drawPopupText(graphics, null);
			paintCursor(graphics, this.selected);
			ListRenderer.drawScrollableList(
					graphics, StarTVCanvas.aboutItems, true);
		} else if (this.phase == 1) {
			ListRenderer.drawPopupText(
					graphics,
					StarTVCanvas.aboutItems[this.chosenIndex]
							.toUpperCase());
			ListRenderer.drawList(graphics, this.description);
		} else if (this.phase == 2) {
			ListRenderer.drawPopupText(
					graphics,
					StarTVCanvas.aboutItems[1].toUpperCase());
			ListRenderer.drawScrollableList(
					graphics, StarTVCanvas.levelNames, true);
		} else if (this.phase == 3) {
			ListRenderer.drawPopupText(
					graphics,
					StarTVCanvas.levelNames[this.chosenIndex]
							.toUpperCase());
			ListRenderer.drawList(graphics, this.description);
		}
	}

	/**
	 * Advances the animation inside painting, so its speed follows the paint rate. Trace for slot
	 * 0 at `itemY` 25: rises 210, 180 … 0, switches to decelerating, moves at 20 to -20 (at most
	 * 15), holds for one frame, then drops by 8 until it reaches 28, which is snapped back to 25.
	 */
	public final void paintIntro(Graphics g) {

		// slide states: 1 rising, 2 decelerating, 3 holding, 4 settling back, 5 done
		if ((this.tickCount % this.spawnInterval == 0)
				&& (this.spawnedCount < this.visibleCount)) {
			// Slots start in order, one each time the tick count is a multiple of `spawnInterval`.
			this.slideState[this.spawnedCount] = 1;
			this.spawnedCount = (byte) (this.spawnedCount + 1);
		}

		for (int i = 0; i < this.visibleCount; i++) {
			switch (this.slideState[i]) {
			case 1:
				this.slideY[i] -= this.slideVelocity[i];
				if (this.slideY[i] <= this.itemY[i])
					this.slideState[i] = 2;
				break;
			case 2:
				if (this.slideVelocity[i] > 0) {
					this.slideVelocity[i] -= this.deceleration;
				}

				this.slideY[i] -= this.slideVelocity[i];
				if (this.slideY[i] <= this.itemY[i] - this.overshoot)
					this.slideState[i] = 3;
				break;
			case 3:
				if (this.holdCounter[i] >= this.holdFrames) {
					this.slideState[i] = 4;
					break;
				}

				this.holdCounter[i] = (byte) (this.holdCounter[i] + 1);
				break;
			case 4:
				this.slideY[i] += this.riseStep;
				if (this.slideY[i] >= this.itemY[i]) {
					this.slideState[i] = 5;
					this.slideY[i] = this.itemY[i];
				}
				break;
			case 5:
			}

			// Holding slides use frame 2; any other started slide uses frame 0. Even slots are
			// mirrored, odd ones are not.
			if (this.slideState[i] == 3) {
				if (i % 2 == 0) {
					this.slideSprite.setTransform(Sprite.TRANS_MIRROR);
				} else {
					this.slideSprite.setTransform(Sprite.TRANS_NONE);
				}

				this.slideSprite.setFrame(2);
				this.slideSprite.setPosition(getScreenWidth() / 2
						- this.slideSprite.getWidth() / 2, this.slideY[i]);
				this.slideSprite.paint(g);
			} else if (this.slideState[i] != 0) {
				if (i % 2 == 0) {
					this.slideSprite.setTransform(Sprite.TRANS_MIRROR);
				} else {
					this.slideSprite.setTransform(Sprite.TRANS_NONE);
				}

				this.slideSprite.setFrame(0);
				this.slideSprite.setPosition(getScreenWidth() / 2
						- this.slideSprite.getWidth() / 2, this.slideY[i]);
				this.slideSprite.paint(g);
			}

		}

		// The intro ends when the last slot settles, because that slot is the last one to start.
		if (this.slideState[(this.visibleCount - 1)] == 5) {
			this.introShowing = false;
		}
	}

	/**
	 * Half of the background marks hidden rows: the top half is drawn ending at the first slot
	 * when rows are scrolled off above, and the bottom half is drawn below the last slot when rows
	 * remain below. Anchor 17 is `HCENTER` | `TOP`.
	 */
	public final void paintMainMenu(Graphics g) {

		int height;
		if (this.firstVisible != 0) {
			height = this.background.getHeight();

			g.drawRegion(this.background,
					0,
					0,
					this.background.getWidth(),
					height / 2,
					0,
					getScreenWidth() / 2,
					this.itemY[0] - this.background.getHeight() / 2, 17);
		}

		if (((this.noSavedGame) && (this.firstVisible + this.visibleCount < this.shortItemFrames.length))
				|| ((!this.noSavedGame) && (this.firstVisible + this.visibleCount < this.itemFrames.length))) {
			height = this.background.getHeight();
			g.drawRegion(this.background,
					0,
					height / 2,
					this.background.getWidth(),
					height / 2,
					0,
					getScreenWidth() / 2,
					this.itemY[(this.visibleCount - 1)]
							+ this.slideSprite.getHeight(), 17);
		}

		// Mirroring follows the absolute row index, so each row keeps its orientation while the
		// window scrolls.
		for (int i = this.firstVisible; i < this.visibleCount
				+ this.firstVisible; i++) {
			if (i % 2 == 0) {
				this.slideSprite.setTransform(Sprite.TRANS_MIRROR);
			} else {
				this.slideSprite.setTransform(Sprite.TRANS_NONE);
			}

			if (i == this.selected) {
				this.slideSprite.setFrame(1);
			} else {
				this.slideSprite.setFrame(0);
			}

			this.slideSprite.setPosition(getScreenWidth() / 2
					- this.slideSprite.getWidth() / 2,
					this.itemY[(i - this.firstVisible)]);
			this.slideSprite.paint(g);
			if (i == this.selected)
				paintMenuItem(g, i, true);
			else
				paintMenuItem(g, i, false);
		}
	}

	/**
	 * Base frames are `settingsItems` values doubled, that is 2 for sound and 18 for vibration.
	 */
	public final void paintSettings(Graphics graphics) {
		ListRenderer.drawPopupText(graphics, null);
		paintCursor(graphics, this.selected);
		for (int i = 0; i < this.settingsItems.length; i++)
			if (this.settingsCursor == i)
				paintSettingItem(graphics, this.settingsItems[i] * 2, i,
						true);
			else
				paintSettingItem(graphics, this.settingsItems[i] * 2, i,
						false);
	}

	public final void paintInfo(Graphics graphics) {
		ListRenderer.drawPopupText(graphics, null);
		paintCursor(graphics, this.selected);
		ListRenderer.drawList(graphics, this.description);
	}

	/**
	 * The icon is drawn centred, 8 px below the popup's top edge.
	 */
	private void paintCursor(Graphics g, int index) {
		if (this.noSavedGame)
			this.itemSprite.setFrame(this.shortItemFrames[index] * 2);
		else {
			this.itemSprite.setFrame(this.itemFrames[index] * 2);
		}

		this.itemSprite
				.setPosition(
						getScreenWidth() / 2
								- this.itemSprite.getWidth() / 2,
						getScreenHeight() / 2
								- ListRenderer.getPopupHeight() / 2 + 8);
		this.itemSprite.paint(g);
	}

	/**
	 * Frame = base, plus 2 if the setting is off, plus 1 if highlighted. Example: sound off and
	 * highlighted gives 2 + 2 + 1 = 5. Rows are stacked 55 px below the popup top, one icon height
	 * apart.
	 */
	private void paintSettingItem(Graphics g, int baseFrame, int row,
			boolean highlighted) {
		int i = baseFrame;
		// the "off" variant of a setting frame sits two frames further on
		if (((row == 0) && (this.soundState == -1))
				|| ((row == 1) && (this.vibrateState == -1))) {
			i += 2;
		}

		if (highlighted) {
			i++;
		}

		this.itemSprite.setFrame(i);
		this.itemSprite
				.setPosition(
						getScreenWidth() / 2
								- this.itemSprite.getWidth() / 2,
						getScreenHeight()
								/ 2
								- ListRenderer.getPopupHeight()
								/ 2 + 55 + row
								* this.itemSprite.getHeight());
		this.itemSprite.paint(g);
	}

	/**
	 * The icon is centred vertically on its slab: slot y plus half the slab height minus half the
	 * icon height.
	 */
	private void paintMenuItem(Graphics g, int index,
			boolean highlighted) {
		int frame;
		if (this.noSavedGame) {
			frame = this.shortItemFrames[index] * 2;
		} else {
			frame = this.itemFrames[index] * 2;
		}

		if (highlighted) {
			frame++;
		}

		this.itemSprite.setFrame(frame);
		this.itemSprite
				.setPosition(
						getScreenWidth() / 2 - this.itemSprite.getWidth()
								/ 2,
						this.itemY[(index - this.firstVisible)]
								+ this.slideSprite
										.getHeight() / 2
								- this.itemSprite.getHeight() / 2);
		this.itemSprite.paint(g);
	}

	/**
	 * Stops or restarts the background music only while the stored sound state is on.
	 */
	protected final void stopMusicIfOn() {
		if (this.soundState == 1)
			((StarTVCanvas) getCanvas()).stopSounds();
	}

	protected final void startMusicIfOn() {
		if (this.soundState == 1)
			((StarTVCanvas) getCanvas())
					.playSound(this.bgmResource, -1);
	}
}
