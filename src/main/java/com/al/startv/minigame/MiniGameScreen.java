/*
 * Runs the shared stage flow of a timed mini-game screen as an integer state machine. Subclasses
 * supply play logic, outcome checks and content drawing through resetScreen, updateLogic,
 * evaluateOutcome, onNextStage and renderContent. enterScene loads the score, track list and clock
 * sprites and enters state 0. Select presses then walk through 0 (level text), 1 (goal text), 4
 * (ready) and 5 (go), and after one second update moves to 2, where every update asks
 * evaluateOutcome for a result. A result of 1 leads to 6 and, while stages remain, to 3 and back
 * to 0; -1 or -2 leads through 7 to 8 and the failure text. changeState alone writes the state,
 * stamps stateChangeTime, sets soft-key labels, stops music and saves progress, and update,
 * renderScene and the key handlers all branch on what it leaves.
 */
package com.al.startv.minigame;

import com.al.bpgamedev.GameScreen;
import com.al.bpgamedev.util.ProgressSource;
import com.al.bpgamedev.util.Command;
import com.al.bpgamedev.util.GameTimer;
import com.al.bpgamedev.util.TextRenderer;
import com.studio.startv.AccountPage;
import com.studio.startv.ListRenderer;
import com.studio.startv.MainMenuScreen;
import com.studio.startv.StarTVCanvas;
import com.studio.startv.StarTVMIDlet;
import com.al.startv.util.TextResources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * getProgress, from ProgressSource, reports the last value given to setProgress.
 */
public abstract class MiniGameScreen extends GameScreen implements ProgressSource {
	private String title;
	private String message;
	private String clearedText;
	private String successText;
	private String failText;
	private String altSuccessText;
	private String altFailText;
	private String levelName;
	private String startText;
	private String introText;
	private String topText;
	private String[] textLines;
	/**
	 * Current state code, written only by changeState; the codes handled here are 0 to 8, 11, 17
	 * and 18.
	 */
	private int state;
	private int score;
	/**
	 * Last result of evaluateOutcome: 0 while undecided, 1 for success, -1 or -2 for failure;
	 * cheat mode forces 1.
	 */
	private int outcome = 0;
	public boolean paused = false;
	private GameTimer timer;
	private TextRenderer font;
	private TextResources vibrator;
	private boolean timerStarted;
	/**
	 * Stamped only on entering states 3, 4, 5, 6 and 8; the delays in update, renderScene and the
	 * state-8 select key are measured from it.
	 */
	private long stateChangeTime;
	/**
	 * Zero-based stage index, raised by one on each success outside practice, so it equals
	 * stageCount once the last stage is cleared.
	 */
	private int stage;
	private int stageCount;
	private boolean useAltText;
	
	/**
	 * Static, so it is shared by every screen until submitScore or the state-6 select key clears
	 * it.
	 */
	public static boolean practiceMode = false;
	
	protected int[] clockPos;
	protected int timeTextY;
	
	/**
	 * Hand animation counters: clockFrameTick counts idle draws up to clockFrameDelay, and
	 * clockLoop counts full frame cycles up to clockLoops.
	 */
	private int clockFrameTick;
	private int clockFrameDelay;
	private int clockLoop;
	private int clockLoops;
	
	protected Image clockImage;
	private Sprite clockHand;
	private Sprite digitFont;
	private int scoreX;
	private int scoreY;
	/**
	 * Path of the loaded background track, or null when none is loaded or sound is off; stopMusic,
	 * resumeMusic and clearMusic do nothing while it is null.
	 */
	private String pendingMusic;
	protected String[] musicTracks;
	
	private int progress;
	
	private boolean cheatMode;
	
	/**
	 * spriteMargin is how far each clock hand overlaps the clock face; digitSpacing narrows the
	 * step between clock-font digits.
	 */
	private int spriteMargin;
	private int digitSpacing;
	
	public MiniGameScreen(String title, int stageCount) {
		super(title);
		// The ready and go texts shown in states 4 and 5; the constructor's title argument goes
		// only to the superclass.
		this.title = StarTVCanvas.readyText;
		this.message = StarTVCanvas.goText;
		this.clearedText = "";
		this.successText = "";
		this.failText = "";
		this.altSuccessText = "";
		this.altFailText = "";
		this.levelName = "";
		
		this.timerStarted = false;
		// Placeholder, replaced by the setStageCount call at the end of the constructor.
		this.stageCount = 1;
		this.clockPos = new int[2];
		this.timeTextY = 11;
		this.clockFrameTick = 0;
		this.clockFrameDelay = 20;
		this.clockLoop = 0;
		this.clockLoops = 2;
		this.pendingMusic = null;
		this.progress = 0;
		
		this.spriteMargin = 8;
		this.digitSpacing = 2;
		
		this.font = StarTVCanvas.getTextRenderer();
		this.setStageCount(stageCount);
	}
	
	protected void enterScene() {
		// Practice runs and the first stage start from zero; later stages continue the total that
		// changeState(0) stored in the MIDlet.
		if (MiniGameScreen.practiceMode || this.stage == 0) {
			this.score = 0;
		}
		else {
			this.score = ((StarTVMIDlet) this.getCanvas().getMidlet()).getCurrentScore();
		}
		this.cheatMode = ((StarTVMIDlet) this.getCanvas().getMidlet()).isCheatMode();
		// Fewer than six stages use five tracks, otherwise six; loadTrack cycles through them by
		// stage.
		if (this.stageCount < 6) {
			this.musicTracks = new String[] { "/BTC_background_1.mid", "/BTC_background_2.mid", "/BTC_background_3.mid", "/BTC_background_4.mid", "/BTC_background_5.mid" };
		}
		else {
			this.musicTracks = new String[] { "/BTC_background_1.mid", "/BTC_background_2.mid", "/BTC_background_3.mid", "/BTC_background_4.mid", "/BTC_background_5.mid", "/BTC_background_6.mid" };
		}
		// Entering state 0 saves progress and builds the level text from stage, score and
		// levelName as they stand here.
		this.changeState(0);
		((StarTVCanvas) this.getCanvas()).setLeftRightButtons(null, null);
		this.loadClockImages();
		// Right-aligns the 48-pixel score box with a 1-pixel margin; on a 176-pixel-wide screen
		// scoreX is 127.
		this.scoreX = this.getScreenWidth() - 48 - 1;
		this.scoreY = 1;
		this.vibrator = StarTVCanvas.getVibrator();
	}
	
	protected abstract void resetScreen();
	
	private void loadClockImages() {
		// Any exception while loading is ignored, and the fields assigned before the failing step
		// keep their new values.
		try {
			this.clockImage = Image.createImage("/clock.png");
			Image clockFace = Image.createImage("/clock2.png");
			// The hand image is cut into three frames side by side, the digit image into eleven: 0
			// to 9, then the colon.
			this.clockHand = new Sprite(clockFace, clockFace.getWidth() / 3, clockFace.getHeight());
			Image digits = Image.createImage("/clock_fonts.png");
			this.digitFont = new Sprite(digits, digits.getWidth() / 11, digits.getHeight());
			// Centres the clock horizontally with its bottom edge on the screen's bottom edge.
			this.clockPos[0] = this.getScreenWidth() / 2 - this.clockImage.getWidth() / 2;
			this.clockPos[1] = this.getScreenHeight() - this.clockImage.getHeight();
		}
		catch (Exception ex) {}
	}
	
	
	protected final void loadTrack() {
		// Uses the stage modulo the track count: with five tracks, stage 7 picks index 2, the
		// third file. musicTracks is set in enterScene and nulled by releaseResources.
		String musicPath = this.musicTracks[this.stage % this.musicTracks.length];
		loadMusic(musicPath);
	}
	
	
	protected void releaseResources() {
		// After this the clock, digits and track list are gone until enterScene loads them again.
		this.musicTracks = null;
		this.clockImage = null;
		this.clockHand = null;
		this.digitFont = null;
		this.textLines = null;
		this.clockPos = null;
		clearMusic();
	}
	
	protected final void setMessage(String content, String rawText) {
		this.topText = content;
		// Line-break markers become newlines before wrapping to the list width, and resetList
		// makes the new text show from its start; topText is drawn as the popup heading.
		this.textLines = this.font.wrapText(StarTVCanvas.replaceAll(rawText, StarTVCanvas.lineBreak, "\n"), ListRenderer.listSize[0]);
		ListRenderer.resetList();
	}
	
	protected final void showResultText() throws IllegalStateException {
		// Reached from state 6 by the select key after the last stage, and from state 7 inside
		// changeState; any other state throws.
		if (this.state != 2 && this.state != 6 && this.state != 7) {
			throw new IllegalStateException();
		}
		if (!this.useAltText) {
			this.textLines = this.font.wrapText(StarTVCanvas.replaceAll(this.getOutcomeText(), StarTVCanvas.lineBreak, "\n"), ListRenderer.listSize[0]);
		}
		else {
			this.textLines = this.font.wrapText(StarTVCanvas.replaceAll(this.getAltOutcomeText(), StarTVCanvas.lineBreak, "\n"), ListRenderer.listSize[0]);
		}
		// State 8 then either replaces these lines with failText (outcome below zero) or submits
		// the score (outcome 1).
		this.changeState(8);
	}
	
	public final GameTimer getTimer() {
		return this.timer;
	}
	
	protected final String getOutcomeText() {
		// Only outcome 1 counts as success; 0, -1 and -2 all give the failure text.
		if (this.outcome == 1) {
			return this.successText;
		}
		return this.failText;
	}
	
	protected final String getAltOutcomeText() {
		if (this.outcome == 1) {
			return this.altSuccessText;
		}
		return this.altFailText;
	}
	
	public final int getState() {
		return this.state;
	}
	
	public final int getScore() {
		return this.score;
	}
	
	protected final int getStage() {
		return this.stage;
	}
	
	protected final void addScore(int points) {
		this.score += points;
		// Score never drops below zero: 30 plus -50 gives 0, not -20.
		if (this.score < 0) {
			this.score = 0;
		}
	}
	
	/**
	 * Creates the timer without running it; entering state 2 starts it, and timerStarted tells
	 * changeState a timer exists.
	 */
	public final void startTimer(long time) {
		this.timerStarted = true;
		this.timer = GameTimer.create(time);
	}
	
	protected final void setStage(int stage) {
		this.stage = stage;
	}
	
	protected final void setStageCount(int count) {
		this.stageCount = count;
	}
	
	protected final void setPracticeMode(int mode) {
		// Any nonzero mode turns practice on for every screen, since the flag is static.
		if (mode == 0) {
			MiniGameScreen.practiceMode = false;
		}
		else {
			MiniGameScreen.practiceMode = true;
		}
	}
	
	protected final void setTexts(String startText, String introText, String successText, String failText, String clearedText, String levelName) {
		this.startText = startText;
		this.introText = introText;
		this.successText = successText;
		this.failText = failText;
		this.clearedText = clearedText;
		this.levelName = levelName;
	}
	
	protected abstract void onNextStage();
	
	protected abstract int evaluateOutcome();
	
	
	
	protected final void submitScore() {
		clearMusic();
		((StarTVCanvas) this.getCanvas()).setReturnedToMenu(true);
		// A non-practice success resets the saved level to -1 and the score to 0, records unlocks
		// up to stage - 1 and saves.
		if (this.outcome >= 0 && !MiniGameScreen.practiceMode) {
			((StarTVMIDlet) this.getCanvas().getMidlet()).setLevel(-1);
			((StarTVMIDlet) this.getCanvas().getMidlet()).setCurrentScore(0);
			((StarTVMIDlet) this.getCanvas().getMidlet()).unlockUpTo(this.stage - 1);
			((StarTVMIDlet) this.getCanvas().getMidlet()).saveProgress(true);
			int[] topScores = ((StarTVMIDlet) this.getCanvas().getMidlet()).getScores();
			// The first stored score lower than this run opens nickname entry with the score as
			// bytes: with scores 500, 300, 100 and a run of 250, index 2 matches. With no lower
			// score the high-score screen opens instead.
			for (int i = 0; i < topScores.length; ++i) {
				if (topScores[i] < this.score) {
					((StarTVCanvas) this.getCanvas()).switchScreen(new Command(1, "NickName", Integer.toString(this.score).getBytes(), null), this, this.getCanvas());
					return;
				}
			}
			((StarTVCanvas) this.getCanvas()).switchScreen(new Command(1, "HighScore", Integer.toString(0).getBytes(), null), this, this.getCanvas());
		}
		else {
			// Failures and practice runs return to the main menu and clear the practice flag.
			MiniGameScreen.practiceMode = false;
			((StarTVCanvas) this.getCanvas()).switchScreen(new Command(1, "MainMenu", Integer.toString(0).getBytes(), null), this, this.getCanvas());
		}
	}
	
	protected final void update() {
		// For two seconds after a success the subclass logic keeps running; then, outside practice
		// with stages left, it moves to 3. After the last stage or in practice it waits in 6 for
		// the select key.
		if (this.state == 6) {
			if (System.currentTimeMillis() - this.stateChangeTime <= 2000L) {
				this.updateLogic();
			}
			else if (MiniGameScreen.practiceMode || this.stage >= this.stageCount) {}
			else {
				this.changeState(3);
			}
		}
		else if (this.state == 4) {
			// Logic runs under the ready banner with no timed advance; only the select key leaves
			// state 4.
			this.updateLogic();
		}
		else if (this.state == 5) {
			// After one second of the go banner play starts, and updateLogic still runs during
			// that same update.
			if (System.currentTimeMillis() - this.stateChangeTime > 1000L) {
				this.changeState(2);
			}
			this.updateLogic();
		}
		else if (this.state == 2) {
			this.resolveOutcome();
		}
	}
	
	protected abstract void updateLogic();
	
	
	
	private void resolveOutcome() {
		if (this.getState() != 2) {
			return;
		}
		// Checked on every update in play; 0 means undecided, so the logic step runs instead.
		this.outcome = this.evaluateOutcome();
		if (this.outcome != 0) {
			// Cheat mode turns any decided outcome, failures included, into a success.
			if (this.cheatMode) {
				this.outcome = 1;
				this.changeState(6);
				return;
			}
			// Both -2 and -1 lead to state 7; any other nonzero value keeps state 2 and skips
			// updateLogic for that update.
			if (this.outcome == -2) {
				this.changeState(7);
				return;
			}
			if (this.outcome == 1) {
				this.changeState(6);
			}
			else if (this.outcome == -1) {
				this.changeState(7);
			}
		}
		else {
			this.updateLogic();
		}
	}
	
	public final void changeState(int newState) {
		this.state = newState;
		// Every state except play stops the music and clears both soft-key labels; play shows the
		// menu label on the left.
		if (newState != 2) {
			this.stopMusic();
			((StarTVCanvas) this.getCanvas()).setLeftRightButtons(null, null);
		}
		else {
			((StarTVCanvas) this.getCanvas()).setLeftRightButtons(StarTVCanvas.menuLabel, null);
		}
		if (newState == 3 || newState == 4 || newState == 5 || newState == 6 || newState == 8) {
			this.stateChangeTime = System.currentTimeMillis();
		}
		if (newState == 2) {
			// The timer runs only if startTimer was called earlier.
			if (this.timerStarted) {
				this.timer.start();
			}
		}
		else {
			// Outside practice, state 0 stores level, unlocks and score in the MIDlet before
			// resetting and showing the level text; it returns early, so stateChangeTime is not
			// stamped.
			if (newState == 0) {
				if (!MiniGameScreen.practiceMode) {
					((StarTVMIDlet) this.getCanvas().getMidlet()).setLevel(this.stage);
					((StarTVMIDlet) this.getCanvas().getMidlet()).unlockUpTo(this.stage - 1);
					((StarTVMIDlet) this.getCanvas().getMidlet()).setCurrentScore(this.score);
					((StarTVMIDlet) this.getCanvas().getMidlet()).saveProgress(true);
				}
				this.resetScreen();
				this.setMessage(StarTVCanvas.levelLabel + " - " + this.levelName, this.startText);
				return;
			}
			switch (newState) {
				case 1: {
					this.setMessage(StarTVCanvas.goalTitle, this.introText);
					break;
				}
				case 6: {
					if (!MiniGameScreen.practiceMode) {
						// Stage is raised before the comparison: with stageCount 3, success on
						// stage 2 makes it 3 and shows the final text, while success on stage 1
						// makes it 2 and update moves to state 3 after two seconds.
						++this.stage;
					}
					if (this.stage == this.stageCount || MiniGameScreen.practiceMode) {
						this.resetScreen();
						this.setMessage(StarTVCanvas.resultTitle, this.successText);
					}
					this.stopMusic();
					break;
				}
				case 7: {
					this.stopMusic();
					// The state is already 7, so the check in showResultText passes and it moves
					// on to state 8.
					this.showResultText();
					break;
				}
				case 3: {
					// Clears the screen, shows clearedText, closes the current track and lets the
					// subclass prepare the next stage; the select key then returns to state 0.
					if (this.getStage() > 0) {
						this.resetScreen();
						this.setMessage(StarTVCanvas.resultTitle, this.clearedText);
						this.clearMusic();
						this.onNextStage();
					}
					break;
				}
				case 5: {
					this.resumeMusic();
					break;
				}
				case 11: {
					((StarTVCanvas) this.getCanvas()).setLeftRightButtons(null, null);
					break;
				}
				case 8: {
					// Failure replaces the lines with failText; success submits the score at once;
					// outcome 0 does nothing.
					if (this.outcome < 0) {
						this.resetScreen();
						this.setMessage(StarTVCanvas.resultTitle, this.failText);
					}
					else if (this.outcome == 1) {
						this.submitScore();
					}
					break;
				}
				case 17: {
					// Pause prompt with yes and no labels, answered in handleCommand.
					this.setMessage(StarTVCanvas.pauseTitle, StarTVCanvas.pauseQuestion);
					((StarTVCanvas) this.getCanvas()).setLeftRightButtons(StarTVCanvas.yesLabel, StarTVCanvas.noLabel);
					break;
				}
				case 18: {
					((StarTVMIDlet) this.getCanvas().getMidlet()).setTrialOver(true);
					((StarTVMIDlet) this.getCanvas().getMidlet()).saveTrialOver();
					((StarTVCanvas) this.getCanvas()).switchScreen(new Command(1, "Billing", null, null), this, this.getCanvas());
					break;
				}
			}
		}
	}
	
	public final void renderScene(Graphics g) {
		this.renderContent(g);
		// Subclass content is drawn first so the popups and banners overlay it.
		if (this.state == 0 || this.state == 11 || this.state == 1) {
			ListRenderer.drawPopupText(g, this.topText);
			ListRenderer.drawList(g, this.textLines);
		}
		else if (this.state == 8) {
			if (this.outcome < 0) {
				ListRenderer.drawPopupText(g, this.topText);
				ListRenderer.drawList(g, this.textLines);
			}
		}
		else if (this.state == 6) {
			// The final success popup appears only after the same two-second wait that update
			// uses.
			if (System.currentTimeMillis() - this.stateChangeTime > 2000L) {
				if (MiniGameScreen.practiceMode || this.stage == this.stageCount) {
					ListRenderer.drawPopupText(g, this.topText);
					ListRenderer.drawList(g, this.textLines);
				}
			}
		}
		else if (this.state == 3) {
			ListRenderer.drawPopupText(g, this.topText);
			ListRenderer.drawList(g, this.textLines);
		}
		else if (this.state == 4) {
			g.setColor(ListRenderer.highlightColors[0]);
			// Two rounded boxes: the outer one, in highlightColors[0], is 2 pixels larger on each
			// side than the inner one in highlightColors[1]; anchor 20 is TOP|LEFT, so the text is
			// placed by its computed top-left corner.
			g.fillRoundRect(this.getScreenWidth() / 2 - this.font.stringWidth(this.title) / 2 - ListRenderer.itemPadding - 2, this.getScreenHeight() / 2 - this.font.getHeight() / 2 - ListRenderer.spacing - 2, this.font.stringWidth(this.title) + (ListRenderer.itemPadding + 2) * 2, this.font.getHeight() + (ListRenderer.spacing + 2) * 2, 5, 5);
			g.setColor(ListRenderer.highlightColors[1]);
			g.fillRoundRect(this.getScreenWidth() / 2 - this.font.stringWidth(this.title) / 2 - ListRenderer.itemPadding, this.getScreenHeight() / 2 - this.font.getHeight() / 2 - ListRenderer.spacing, this.font.stringWidth(this.title) + ListRenderer.itemPadding * 2, this.font.getHeight() + ListRenderer.spacing * 2, 5, 5);
			this.font.drawString(g, this.title, (this.getScreenWidth() - this.font.stringWidth(this.title)) / 2, this.getScreenHeight() / 2 - this.font.getHeight() / 2, 20);
		}
		else if (this.state == 5) {
			g.setColor(ListRenderer.highlightColors[0]);
			g.fillRoundRect(this.getScreenWidth() / 2 - this.font.stringWidth(this.title) / 2 - ListRenderer.itemPadding - 2, this.getScreenHeight() / 2 - this.font.getHeight() / 2 - ListRenderer.spacing - 2, this.font.stringWidth(this.title) + (ListRenderer.itemPadding + 2) * 2, this.font.getHeight() + (ListRenderer.spacing + 2) * 2, 5, 5);
			g.setColor(ListRenderer.highlightColors[1]);
			g.fillRoundRect(this.getScreenWidth() / 2 - this.font.stringWidth(this.title) / 2 - ListRenderer.itemPadding, this.getScreenHeight() / 2 - this.font.getHeight() / 2 - ListRenderer.spacing, this.font.stringWidth(this.title) + ListRenderer.itemPadding * 2, this.font.getHeight() + ListRenderer.spacing * 2, 5, 5);
			// The go banner reuses the box sized from the title's width but draws the message
			// text.
			this.font.drawString(g, this.message, (this.getScreenWidth() - this.font.stringWidth(this.message)) / 2, this.getScreenHeight() / 2 - this.font.getHeight() / 2, 20);
		}
		else if (this.state == 17) {
			ListRenderer.drawPopupText(g, this.topText);
			ListRenderer.drawList(g, this.textLines);
		}
		if (this.cheatMode) {
			// Cheat badge: a red circle in the bottom-right corner whose diameter is the width of
			// " C ".
			int cX = this.getScreenWidth() - this.font.stringWidth(" C ");
			int cY = this.getScreenHeight() - this.font.stringWidth(" C ");
			g.setColor(0xffff0000);
			g.fillArc(cX, cY, this.font.stringWidth(" C "), this.font.stringWidth(" C "), 0, 360);
			this.font.drawString(g, " C ", cX, cY, 20);
		}
	}
	
	protected abstract void renderContent(Graphics p0);
	
	protected final void drawScoreBox(Graphics g) {
		g.setColor(0);
		// A 1-pixel black border around the 48x16 box; the digits are centred on the box centre.
		g.fillRoundRect(this.scoreX - 1, this.scoreY - 1, 50, 18, 3, 3);
		g.setColor(0xffcc3a6a);
		g.fillRoundRect(this.scoreX, this.scoreY, 48, 16, 3, 3);
		this.drawDigits(g, String.valueOf(this.score), this.scoreX + 24, this.scoreY + 8);
	}
	
	protected final void drawClock(Graphics g, boolean showTime) {
		g.drawImage(this.clockImage, this.clockPos[0], this.clockPos[1], 20);
		// The hand animation runs a few loops, then pauses for clockFrameDelay frames
		if (this.clockFrameTick == this.clockFrameDelay) {
			// With three hand frames and two loops, six draws advance frames 1, 2, 0, 1, 2, 0,
			// then twenty draws stay still.
			this.clockHand.nextFrame();
			if (this.clockHand.getFrame() == 0) {
				++this.clockLoop;
				if (this.clockLoop == this.clockLoops) {
					this.clockLoop = 0;
					this.clockFrameTick = 0;
				}
			}
		}
		else {
			++this.clockFrameTick;
		}
		this.clockHand.setTransform(Sprite.TRANS_NONE);
		// The left hand is drawn unmirrored, overlapping the face by spriteMargin, and a mirrored
		// copy on the right; both are centred vertically on the face, 8 pixels higher.
		this.clockHand.setPosition(this.clockPos[0] - this.clockHand.getWidth() + this.spriteMargin, this.clockPos[1] + this.clockImage.getHeight() / 2 - this.clockHand.getHeight() / 2 - 8);
		this.clockHand.paint(g);
		this.clockHand.setTransform(Sprite.TRANS_MIRROR);
		this.clockHand.setPosition(this.clockPos[0] + this.clockImage.getWidth() - this.spriteMargin, this.clockPos[1] + this.clockImage.getHeight() / 2 - this.clockHand.getHeight() / 2 - 8);
		this.clockHand.paint(g);
		if (showTime) {
			this.drawTime(g);
		}
	}
	
	private void drawTime(Graphics g) {
		// Time is drawn only during play and on the pause prompt.
		if (this.getState() == 2 || this.getState() == 17) {
			// The cast applies to the remaining milliseconds before dividing. 75 seconds gives
			// "01:15" and 605 seconds gives "10:05".
			final int sec = (int) this.getTimer().getRemainingTime() / 1000;
			String text;
			if (sec / 60 > 9) {
				if (sec % 60 > 9) {
					text = sec / 60 + ":" + sec % 60;
				}
				else {
					text = sec / 60 + ":" + "0" + sec % 60;
				}
			}
			else if (sec % 60 > 9) {
				text = "0" + sec / 60 + ":" + sec % 60;
			}
			else {
				text = "0" + sec / 60 + ":" + "0" + sec % 60;
			}
			this.drawDigits(g, text, this.clockPos[0] + this.clockImage.getWidth() / 2, this.clockPos[1] + this.timeTextY);
		}
	}
	
	// Draws digits and ':' with the clock font, centred on (x, y)
	protected final void drawDigits(Graphics g, String num, int x, int y) {
		// A character outside 0 to 9 and the colon keeps the previous frame.
		for (int i = 0; i < num.length(); ++i) {
			final String number = num.substring(i, i + 1);
			if (number.equals("0")) {
				this.digitFont.setFrame(0);
			}
			else if (number.equals("1")) {
				this.digitFont.setFrame(1);
			}
			else if (number.equals("2")) {
				this.digitFont.setFrame(2);
			}
			else if (number.equals("3")) {
				this.digitFont.setFrame(3);
			}
			else if (number.equals("4")) {
				this.digitFont.setFrame(4);
			}
			else if (number.equals("5")) {
				this.digitFont.setFrame(5);
			}
			else if (number.equals("6")) {
				this.digitFont.setFrame(6);
			}
			else if (number.equals("7")) {
				this.digitFont.setFrame(7);
			}
			else if (number.equals("8")) {
				this.digitFont.setFrame(8);
			}
			else if (number.equals("9")) {
				this.digitFont.setFrame(9);
			}
			else if (number.equals(":")) {
				this.digitFont.setFrame(10);
			}
			// With digits 10 wide, spacing 2 and five characters, the first digit sits at x - 20 -
			// 12 = x - 32 and each next one 13 pixels further right.
			this.digitFont.setPosition(x - (this.digitFont.getWidth() - this.digitSpacing) * num.length() / 2 - this.digitFont.getWidth() / 2 * num.length() / 2 + (this.digitFont.getWidth() + this.digitFont.getWidth() / 2 - this.digitSpacing) * i, y - this.digitFont.getHeight() / 2);
			this.digitFont.paint(g);
		}
	}
	
	public final boolean isDismissable() {
		return false;
	}
	
	/**
	 * Blocks the calling thread for 100 ms on every call; any exception from the sleep is ignored.
	 */
	protected final void setProgress(int progress) {
		this.progress = progress;
		try {
			Thread.sleep(100L);
		}
		catch (Exception ex) {}
	}
	
	public final int getProgress() {
		return this.progress;
	}
	
	public final void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		if (this.timer != null) {
			// The timer pauses whenever the screen is hidden but resumes only in the play state.
			if (!visible) {
				this.timer.pause();
			}
			else if (this.state == 2) {
				this.timer.resume();
			}
		}
	}
	
	public final void onActivityChanged(boolean active) {
		super.onActivityChanged(active);
		if (this.timer != null) {
			if (!active) {
				// Losing activity also stops the music; regaining it in play resumes both.
				this.timer.pause();
				this.stopMusic();
			}
			else if (this.state == 2) {
				this.timer.resume();
				this.resumeMusic();
			}
		}
	}
	
	protected final void loadMusic(String path) {
		// Any previous track is stopped and closed first; with sound off nothing is loaded, so
		// pendingMusic stays null.
		if (this.pendingMusic != null) {
			this.stopMusic();
			this.clearMusic();
		}
		if (((StarTVMIDlet) this.getCanvas().getMidlet()).isSoundOn()) {
			((StarTVCanvas) this.getCanvas()).loadSound(this.pendingMusic = path);
		}
	}
	
	protected final void loadSound(String path) {
		if (((StarTVMIDlet) this.getCanvas().getMidlet()).isSoundOn()) {
			((StarTVCanvas) this.getCanvas()).loadSound(path);
		}
	}
	
	protected final void resumeMusic() {
		if (this.pendingMusic != null) {
			((StarTVCanvas) this.getCanvas()).playSound(this.pendingMusic, -1);
		}
	}
	
	protected final void playAlert(String path) {
		if (((StarTVMIDlet) this.getCanvas().getMidlet()).isSoundOn()) {
			// Stops current playback before the one-shot sound.
			this.stopPlayback();
			((StarTVCanvas) this.getCanvas()).playSoundOnce(path);
		}
	}
	
	protected final void stopMusic() {
		if (this.pendingMusic != null) {
			((StarTVCanvas) this.getCanvas()).stopSounds();
		}
	}
	
	protected final void stopPlayback() {
		if (((StarTVMIDlet) this.getCanvas().getMidlet()).isSoundOn()) {
			try {
				((StarTVCanvas) this.getCanvas()).stopSounds();
			}
			catch (Exception ex) {}
		}
	}
	
	protected final void clearMusic() {
		if (this.pendingMusic != null) {
			((StarTVCanvas) this.getCanvas()).closeSounds();
			this.pendingMusic = null;
		}
	}
	
	public void onHide() {
		// From play this shows the pause prompt; the timer and music stop in every state.
		if (this.state == 2) {
			this.changeState(17);
		}
		if (this.timer != null) {
			this.timer.pause();
		}
		this.stopMusic();
	}
	
	public void resumeFromPause() {
		if (this.paused) {
			this.paused = false;
		}
	}
	
	private void resumeLevel() {
		this.resumeFromPause();
		// resumeFromPause leaves paused false, so the block runs. It is called only in state 17,
		// so the timer is not resumed here; changeState(2) restarts it through start.
		if (!this.paused) {
			if (this.state == 2 && this.timer != null) {
				this.timer.resume();
			}
			this.resumeMusic();
			((StarTVCanvas) this.getCanvas()).setLeftRightButtons(StarTVCanvas.menuLabel, null);
			this.changeState(2);
		}
	}
	
	protected final void vibrate(int duration) {
		// The vibrator is fetched in enterScene.
		if (((StarTVMIDlet) this.getCanvas().getMidlet()).isVibrationOn()) {
			this.vibrator.vibrate(duration);
		}
	}
	
	@Override
	protected void handleCommand(int keyCode, String label) {
		// Key -6 pauses during play; on the pause prompt it stores the stage in savedLevel and
		// opens the main menu. Key -7 on the prompt resumes play.
		if (keyCode == -6) {
			if (this.state == 2) {
				this.onHide();
			}
			else if (this.state == 17) {
				MainMenuScreen.savedLevel = this.stage;
				((StarTVCanvas) this.getCanvas()).switchScreen(new Command(1, "MainMenu", Integer.toString(0).getBytes(), null), this, this.getCanvas());
			}
		}
		else if (keyCode == -7 && this.state == 17) {
			this.resumeLevel();
		}
	}
	
	@Override
	protected void handleKeyAction(int keyCode, long time) {
		// Keys are ignored here in play (2), go (5), failure (7) and pause (17).
		if (this.state == 0 || this.state == 11 || this.state == 1 || this.state == 3 || this.state == 6 || this.state == 4 || this.state == 8 || this.state == 18) {
			switch (keyCode) {
				case -5: {
					if (this.state == 0) {
						this.changeState(1);
					}
					else if (this.state == 1) {
						((StarTVCanvas) this.getCanvas()).setLeftRightButtons(StarTVCanvas.menuLabel, null);
						this.changeState(4);
					}
					else if (this.state == 11) {
						((StarTVCanvas) this.getCanvas()).setLeftRightButtons(StarTVCanvas.menuLabel, null);
						this.changeState(2);
						this.resumeMusic();
					}
					else if (this.state == 3) {
						this.changeState(0);
					}
					else if (this.state == 6) {
						if (MiniGameScreen.practiceMode) {
							MiniGameScreen.practiceMode = false;
							((StarTVCanvas) this.getCanvas()).setReturnedToMenu(true);
							((StarTVCanvas) this.getCanvas()).switchScreen(new Command(1, "MainMenu", Integer.toString(0).getBytes(), null), this, this.getCanvas());
						}
						else if (this.stage == this.stageCount) {
							this.showResultText();
						}
					}
					else if (this.state == 4) {
						// Without a connected account, reaching the stage given by getLoginMode
						// leads to state 18 and billing instead of the go banner.
						if (!AccountPage.isConnected() && this.getStage() >= AccountPage.getLoginMode()) {
							this.changeState(18);
						}
						else {
							this.changeState(5);
						}
					}
					else if (this.state == 8 && this.outcome < 0) {
						// Accepts the key only after more than 200 ms in state 8: entered at 1000,
						// a press at 1150 gives 50 and is ignored, one at 1300 gives -100 and
						// submits.
						if (this.stateChangeTime - System.currentTimeMillis() + 200L < 0L) {
							this.submitScore();
						}
					}
					break;
				}
				case -1: {
					// Key -1 scrolls the text list up one step and -2 scrolls it down.
					ListRenderer.scrollBy(-1);
					break;
				}
				case -2: {
					ListRenderer.scrollBy(1);
					break;
				}
			}
		}
	}
}
