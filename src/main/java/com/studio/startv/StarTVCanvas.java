/*
 * Builds the app's shared UI resources, owns the screens, and moves between them by command label.
 * The constructor loads images, creates the shared text renderer and sound player, lays out
 * ListRenderer, and then loads localized strings into static fields that other screens read.
 * switchScreen removes the screen that issued a command, drops every screen reference and creates
 * the next screen, pointing the loading screen at it as a progress source. updateState keeps the
 * loading screen shown until another screen reaches state 3 to 5, and paintScreen draws soft-key
 * graphics over every screen.
 */
package com.studio.startv;

import com.al.bpgamedev.GameCanvas;
import com.al.bpgamedev.GameMIDlet;
import com.al.bpgamedev.GameScreen;
import com.al.bpgamedev.util.Storage;
import com.al.bpgamedev.util.TextRenderer;
import com.al.startv.minigame.MiniGameScreen;
import com.al.startv.minigame.watermelon.WatermelonGame;
import com.al.startv.util.TextResources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StarTVCanvas extends GameCanvas {
	
	private static TextRenderer textRenderer;

	private LoadingScreen loadingScreen;

	private SplashPage splashScreen = null;

	private MainMenuScreen mainMenuScreen = null;

	private MiniGameScreen miniGame = null;

	private HighScorePage highScoreScreen = null;

	private NameEntryForm nickNameScreen = null;

	private AccountPage billingScreen = null;

	private GameScreen previousScreen;

	private boolean returnedToMenu = false;

	private boolean nickNameActive = false;

	public static TextResources vibrator;
	
	public com.al.bpgamedev.util.Popup soundPlayer;
	
	public static int soundVolume = 100;

	public static String menuLabel = "Menu";

	public static String backLabel = "Back";

	public static String nextLabel = "Next";

	public static String yesLabel = "Yes";

	public static String noLabel = "No";

	public static String buyLabel = "Buy";

	public static String tryLabel = "Try";

	public static String exitLabel = "Exit";

	private Image topBarImage;

	private Image backgroundImage;
	
	private Sprite backgroundSprite;

	private Sprite buttonSprite;

	private Sprite buttonLabelSprite;

	public static int popupTop;

	private int leftButtonFrame = -1;

	private int rightButtonFrame = -1;

	/**
	 * Copies the label values at construction. Each index is the frame number in the label sprite,
	 * so the order must match the frames of the label image.
	 */
	private String[] buttonLabels = { menuLabel, backLabel, nextLabel,
			yesLabel, noLabel, tryLabel, buyLabel, exitLabel };

	public static String lineBreak;

	public static String newGameQuestion;

	public static String aboutItems[] = new String[3];

	public static String aboutPages[] = new String[3];

	public static String levelTexts[];

	public static String readyText;

	public static String goText;

	public static String messageText;

	public static String levelNames[];

	public static String messageLines[];
	
	public static String levelLabel;

	public static String goalTitle;

	public static String pauseTitle;

	public static String pauseQuestion;

	public static String resultTitle;

	public static String highScoreTitle;

	public static String nameLabel;

	public static String soundQuestionLines[];

	public static String billingLines[];

	public StarTVCanvas(GameMIDlet midlet) {
		super(midlet);
		
		int width = getWidth();
		int height = getHeight();
		// The popup area starts 220 pixels above the bottom edge.
		popupTop = getHeight() - 220;
		try {
			topBarImage = Image.createImage("/topbar.png");			
			backgroundImage = Image.createImage("/menubg.jpg");
			// The background is made of the image at the left and a mirrored copy starting at
			// mid-screen.
			backgroundSprite = new Sprite(backgroundImage);
			backgroundSprite.setTransform(Sprite.TRANS_MIRROR);
			backgroundSprite.setPosition(getWidth()/2, 0);
			Image theButtonImage = Image.createImage("/Button_240_176.png");
			buttonSprite = new Sprite(theButtonImage, theButtonImage.getWidth(),
					theButtonImage.getHeight());
			Image theLabelsImage = Image.createImage("/Button_word.png");
			// The label image is cut into 2 columns and 4 rows, giving the 8 frames that
			// buttonLabels indexes.
			buttonLabelSprite = new Sprite(theLabelsImage,
					theLabelsImage.getWidth() / 2,
					theLabelsImage.getHeight() / 4);
		} catch (Exception e) {
		}
		
		// This must exist before ListRenderer.initPopup, which reads it, and ListRenderer must be
		// laid out before loadStrings, which wraps text to its list width.
		textRenderer = new TextRenderer(getMidlet().getStorage());
		textRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		loadingScreen = new LoadingScreen(this);
		addScreen(loadingScreen);
		setBackgroundColor(0xffa1cd);
		vibrator = new TextResources(this);
		
		soundPlayer = new com.al.bpgamedev.util.Popup();
		
		ListRenderer.setScreenWidth(width);
		ListRenderer.setScreenHeight(height);
		ListRenderer.initPopup();
		loadStrings();
		System.gc();
	}// end constructor

	public static final TextRenderer getTextRenderer() {
		return textRenderer;
	}

	/**
	 * Reads game-specific entries from the "-watermelon" section first, keeping its G[1] as the
	 * game name, then reads shared entries from the default section. Any failure stops loading and
	 * leaves the remaining fields as they were; the finally block closes the store either way.
	 */
	protected final void loadStrings() {
		Storage store = getMidlet().getStorage();
		try {
			levelTexts = new String[6];
			levelNames = new String[6];
			store.open("-watermelon");
			aboutPages[0] = store.getString("G[0]");
			aboutPages[1] = "";
			for (int i = 0; i < levelNames.length; i++) {
				levelNames[i] = store.getString("R[" + i + "]");
				levelTexts[i] = store.getString("P[" + i + "]");
			}
			String gameName = store.getString("G[1]");
			store.close();
			store.open("");
			aboutItems[0] = store.getString("M[0]");
			aboutItems[1] = store.getString("M[1]");
			aboutItems[2] = store.getString("M[2]");
			aboutPages[2] = store.getString("M[3]");
			// Every "xxx" in the message becomes the game name.
			messageText = replaceAll(store.getString("M[4]"), "xxx", gameName);
			messageLines = textRenderer.wrapText(store.getString("M[5]"),
					ListRenderer.listSize[0]);
			lineBreak = store.getString("G[0]");
			levelLabel = store.getString("G[1]");
			goalTitle = store.getString("G[2]");
			readyText = store.getString("G[3]");
			goText = store.getString("G[4]");
			pauseTitle = store.getString("G[5]");
			pauseQuestion = store.getString("G[6]");
			resultTitle = store.getString("G[7]");
			String aboutString = store.getString("G[8]");
			// The stored G[0] text marks line breaks and is turned into newlines before wrapping.
			aboutString = replaceAll(aboutString, lineBreak, "\n");
			aboutString = aboutString + "\n" + "File Mananger/Pictures";
			// the wrapped lines are not kept
			textRenderer.wrapText(aboutString, ListRenderer.listSize[0]);
			store.getString("G[9]");
			store.getString("G[10]");
			highScoreTitle = store.getString("G[11]");
			nameLabel = store.getString("G[12]");
			store.getString("G[13]");
			soundQuestionLines = textRenderer.wrapText(store.getString("S[0]"), ListRenderer.listSize[0]);
			newGameQuestion = store.getString("S[1]");

			String billingMessage = store.getString("B[0]");
			billingMessage = replaceAll(billingMessage, lineBreak, "\n");
			billingMessage = replaceAll(billingMessage, "xxx", gameName);
			billingLines = textRenderer.wrapText(billingMessage, ListRenderer.listSize[0]);
		} catch (Exception e) {
		} finally {
			store.close();
		} // end try
	}// end loadStrings

	public final void showFirstScreen() {
		// A connected account goes straight to the splash. Otherwise the billing page opens, and
		// since there is no previous screen it leads on to the splash.
		if (AccountPage.isConnected()) {
			switchScreen(new com.al.bpgamedev.util.Command(1, "Splash", null, null), null, this);
			return;
		}

		switchScreen(new com.al.bpgamedev.util.Command(1, "Billing", null, null),
				null, this);
	}// end showFirstScreen

	protected final void updateState() {
		super.updateState();
		// This is checked on every update, so the loading screen comes back whenever no other
		// screen is in states 3 to 5.
		if (needsLoadingScreen() && loadingScreen.getState() != 5 
				&& loadingScreen.getState() != 4) {
			activateScreen(loadingScreen.getName());
		}
	}// end updateState

	protected final void paintScreen(Graphics g) {
		
		super.paintScreen(g);
		
		// Buttons are drawn after the screens so they stay on top.
		drawButtons(g);
	}// end paintScreen

	// false when another screen is in state 3 to 5
	private boolean needsLoadingScreen() {
		// Each row holds a screen name and its state as text; null names and the loading screen
		// itself are skipped.
		String screenStates[][] = getScreenStates();
		for (int i = 0; i < screenStates.length; i++) {
			if (screenStates[i][0] == null
					|| screenStates[i][0].equals(loadingScreen.getName())) {
				continue;
			} else if (Integer.parseInt(screenStates[i][1]) >= 3
					&& Integer.parseInt(screenStates[i][1]) <= 5) {
				try {
					// While another screen is in states 3 to 5, a loading screen in state 4 or 5
					// is also deactivated here.
					if (loadingScreen.getState() == 5
							|| loadingScreen.getState() == 4) {
						deactivateScreen(loadingScreen.getName());
					}
				} catch (Exception e) {
				}
				return false;
			}
		} // end for
		return true;
	}// end needsLoadingScreen

	public final void drawTopBar(Graphics g) {
		g.drawImage(topBarImage, 0, 0, 20);
	}// end drawTopBar
	
	public final void drawBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		backgroundSprite.paint(g);
	}

	public static final TextResources getVibrator() {
		return vibrator;
	}

	public final void stopSounds() {
			soundPlayer.stop();
	}

	public final void closeSounds() {
			soundPlayer.close();
	}

	public final void loadSound(String path) {
			soundPlayer.load(path);
	}

	public final void playSound(String path, int loops) {
			soundPlayer.play(path, true,
					soundVolume, loops);
	}

	public final void playSoundOnce(String path) {
			soundPlayer.play(path, true,
					soundVolume, 1);
	}

	public final void setLeftRightButtons(String leftLabel, String rightLabel) {
		// Soft keys are cleared only when a button was set before; passing two nulls clears both.
		if (leftButtonFrame != -1 || rightButtonFrame != -1) {
			clearSoftKeys();
		}
		leftButtonFrame = -1;
		rightButtonFrame = -1;
		if (leftLabel == null && rightLabel == null) {
			return;
		}
		setSoftKeys(leftLabel, rightLabel);
		// A label gets a graphic only when it equals one of buttonLabels, so Back and Next give
		// frames 1 and 2. Other labels still become soft keys but are not drawn.
		for (int i = 0; i < buttonLabels.length; i++) {
			if (leftLabel != null && leftLabel.equals(buttonLabels[i])) {
				leftButtonFrame = i;
			}

			if (rightLabel != null && rightLabel.equals(buttonLabels[i])) {
				rightButtonFrame = i;
			}
		}
	}

	public final void drawButtons(Graphics g) {
		if (leftButtonFrame != -1) {
			// Each button is drawn before its label, because the left label is placed from the
			// button sprite's x, which drawButton has just set to 0.
			drawButton(g, 'L');
			drawButtonLabel(g, 'L');
		}
		if (rightButtonFrame != -1) {
			drawButton(g, 'R');
			drawButtonLabel(g, 'R');
		}
	}// end drawButtons

	private void drawButton(Graphics g, char theButton) {
		if (theButton == 'L') {
			buttonSprite.setTransform(Sprite.TRANS_NONE);
			buttonSprite.setPosition(0,
					getHeight() - buttonSprite.getHeight());
			buttonSprite.paint(g);
		} else if (theButton == 'R') {
			buttonSprite.setTransform(Sprite.TRANS_MIRROR);
			buttonSprite.setPosition(getWidth()
					- buttonSprite.getWidth(), getHeight()
					- buttonSprite.getHeight());
			buttonSprite.paint(g);
		}
	}// end drawButton

	private void drawButtonLabel(Graphics g, char theButton) {
		if (theButton == 'L') {
			buttonLabelSprite.setFrame(leftButtonFrame);
			// Labels are centred 20 pixels in from their screen edge, one pixel above the bottom.
			buttonLabelSprite.setPosition(buttonSprite.getX() + 20
					- buttonLabelSprite.getWidth() / 2, getHeight()
					- buttonLabelSprite.getHeight() - 1);
		} else if (theButton == 'R') {
			buttonLabelSprite.setFrame(rightButtonFrame);
			buttonLabelSprite.setPosition(getWidth() - 20
					- buttonLabelSprite.getWidth() / 2, getHeight()
					- buttonLabelSprite.getHeight() - 1);
		}
		buttonLabelSprite.paint(g);
	}// end drawButtonLabel

	public final void switchScreen(com.al.bpgamedev.util.Command command, GameScreen screen, GameCanvas canvas) {
		String passToNext = null;
		// Buttons are cleared before every switch, so the next screen sets its own.
		setLeftRightButtons(null, null);
		// The issuing screen is removed and every screen reference dropped, so only the new screen
		// stays referenced by the collection below.
		if (screen != null) {
			passToNext = screen.getName();
			previousScreen = screen;
			removeScreen(screen.getName());
			splashScreen = null;
			mainMenuScreen = null;			
			miniGame = null;
			highScoreScreen = null;
			nickNameScreen = null;
			billingScreen = null;
		}
		System.gc();
		if (command.getLabel().equals("MiniGame")) {
			returnedToMenu = false;
			command.markHandled();
			int type = 0;
			int levelIndex = 0;
			// Value 0 starts type 0 at the saved level, or at level 0 when none is saved. Any
			// other value is used as both type and level, so 3 gives WatermelonGame(3, 3).
			if ((type = command.getIntValue()) == 0) {
				if ((levelIndex = ((StarTVMIDlet) getMidlet())
								.getLevel()) == -1) {
					levelIndex = 0;
				}
			} else {
				levelIndex = command.getIntValue();
			}
			miniGame = new WatermelonGame(levelIndex, type);
			loadingScreen.setProgressSource(miniGame);
			miniGame.onVisibilityChanged(true);
			miniGame.onActivityChanged(true);
			addScreen(miniGame);
			activateScreen(miniGame.getName());
			command.markHandled();
		} else if (command.getLabel().equals("Splash")) {
			splashScreen = new SplashPage();
			loadingScreen.setProgressSource(splashScreen);
			splashScreen.onVisibilityChanged(true);
			splashScreen.onActivityChanged(true);
			addScreen(splashScreen);
			activateScreen(splashScreen.getName());
		} else if (command.getLabel().equals("MainMenu")) {
			// returnedToMenu becomes true only when no level is saved (-1), and it picks which
			// menu variant is built.
			if(((StarTVMIDlet) getMidlet()).getLevel() 
					== -1) {
				setReturnedToMenu(true);
			} else {
				setReturnedToMenu(false);
			}
			if(returnedToMenu) {
				mainMenuScreen = new MainMenuScreen(true);
			} else {
				mainMenuScreen = new MainMenuScreen(false);
			}
			// Coming back from the high score page skips the menu intro.
			if(previousScreen instanceof HighScorePage) {
				mainMenuScreen.endIntro();
			}
			mainMenuScreen.onVisibilityChanged(true);
			mainMenuScreen.onActivityChanged(true);
			addScreen(mainMenuScreen);
			loadingScreen.setProgressSource(mainMenuScreen);
			activateScreen(mainMenuScreen.getName());
		} else if (command.getLabel().equals("NickName")) {
			int type = command.getIntValue();
			// The name form is not added as a screen; nickNameActive makes showNotify bring the
			// form back instead of resuming screens.
			nickNameScreen = new NameEntryForm(this, getMidlet(), type);
			synchronized (this) {
				nickNameActive = true;
			}
		}
		else if (command.getLabel().equals("HighScore")) {
			highScoreScreen = new HighScorePage(textRenderer);
			nickNameActive = false;
			loadingScreen.setProgressSource(highScoreScreen);
			highScoreScreen.onVisibilityChanged(true);
			highScoreScreen.onActivityChanged(true);
			addScreen(highScoreScreen);
			activateScreen(highScoreScreen.getName());
		} else if (command.getLabel().equals("Billing")) {
			// With no issuing screen, billing continues to the splash; from any screen it
			// continues to the main menu.
			if (passToNext == null) {
				billingScreen = new AccountPage("Splash");
			} else {
				billingScreen = new AccountPage("MainMenu");
			}
			loadingScreen.setProgressSource(billingScreen);
			billingScreen.onVisibilityChanged(true);
			billingScreen.onActivityChanged(true);
			addScreen(billingScreen);
			activateScreen(billingScreen.getName());
		} else if (command.getLabel().equals("LogoutRequest")) {
			getMidlet().notifyDestroyed();
		}
	}// end switchScreen
	
	public final void hideNotify() {
		// While the mini game reports it is dismissable, hiding neither pauses it nor reaches the
		// superclass.
		if(isMiniGameBusy()) return;
		pauseMiniGame();
		super.hideNotify();
	}
	
	public final void showNotify() {
		// HighScore clears this flag, so until then showNotify reopens the name form.
		if(!nickNameActive) {
			super.showNotify();
		} else {
			nickNameScreen.showNameForm();
		}
	}
	
	public final void pauseMiniGame() {
		if (miniGame == null) return;
		miniGame.paused = true;
		miniGame.onHide();
	}
	
	public final boolean isMiniGameBusy() {
		if (miniGame != null && miniGame.isDismissable()) {
			return true;
		} else {
			return false;
		}
	}

	public final void setReturnedToMenu(boolean returnedToMenu) {
		this.returnedToMenu = returnedToMenu;
	}

	/**
	 * Replaces matches left to right, rescanning from the start after each one. It stops after at
	 * most as many replacements as the original length, so it ends even when replaceWith contains
	 * searchFor. Example: ("axxxbxxx", "xxx", "Go") gives "aGobGo".
	 */
	public static final String replaceAll(String oldString, String searchFor,
			String replaceWith) {
		String newString = oldString;
		for (int i = 0; i < oldString.length(); i++) {
			int toReplace = newString.indexOf(searchFor);
			if (toReplace < 0)
				break;
			newString = newString.substring(0, toReplace) + replaceWith
					+ newString.substring(toReplace + searchFor.length(),
							newString.length());
		}
		return newString;
	}
}
