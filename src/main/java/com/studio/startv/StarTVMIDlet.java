/*
 * Keeps the player's settings, level progress, trial flag and a five-entry high score table,
 * loading them from SettingsStore in the constructor with defaults for anything unreadable.
 * Numbers are stored as decimal text, and each save method writes its keys and then commits with
 * settings.save(). The lifecycle methods connect the account page on every start, pause and resume
 * the canvas screens and timer, and disconnect on destroy.
 */
package com.studio.startv;

import com.al.bpgamedev.GameCanvas;
import com.al.bpgamedev.GameMIDlet;
import com.al.bpgamedev.util.Storage;
import com.al.startv.util.SettingsStore;

import javax.microedition.midlet.MIDletStateChangeException;

public class StarTVMIDlet extends GameMIDlet {

	private boolean paused = false;
	
	private SettingsStore settings;
	
	private boolean soundOn = true;
	
	private boolean vibrationOn = true;
	
	private int level = -1;
	
	private int unlockLevel = -1;
	
	private int currentScore = 0;
	
	private int scores[] = new int[5];
	
	private String names[] = new String[5];
	
	private boolean trialOver;
	
	private boolean cheatMode = false;
	
	public StarTVMIDlet() {
		settings = SettingsStore.getInstance();
		
		try {
			// Both flags are read in one block, so a failure on either resets both to true.
			int sound = readInt("sound");
			soundOn = sound == 1 ? true : false;
			int vibration = readInt("vibration");
			vibrationOn = vibration == 1 ? true : false;
		} catch(Exception ex) {
			soundOn = true;
			vibrationOn = true;
		}
		
		try {
			// A failure on any of these keys resets all three, with -1 meaning no saved level.
			level = readInt("level");
			currentScore = readInt("current_score");
			unlockLevel = readInt("unlock");
		} catch(Exception ex) {
			level = -1;
			currentScore = 0;
			unlockLevel = -1;
		}
		
		for(int i = 0; i < scores.length; i++) {
			try {
				scores[i] = readInt("score" + i);
				// A missing or unreadable name also resets that slot's score, so slot 2 would
				// become 0 and "player".
				names[i] = new String(settings.readBytes("name" + i), "UTF-8");
			} catch(Exception e) {				
				scores[i] = 0;
				names[i] = "player";
			}
		}
		
		try {
			int over = readInt("trialOver");
			trialOver = over == 1 ? true : false;
		} catch(Exception e) {
			trialOver = false;
		}
		
		((StarTVCanvas) getCanvas()).showFirstScreen();
	}

	public final int readInt(String key) {
		// Decodes the stored bytes with the default charset and parses them; bad text throws
		// NumberFormatException, which the constructor's blocks catch.
		return Integer.parseInt(new String(settings.readBytes(key)));
	}
	
	public final void saveProgress(boolean unlockChanged) {
		// unlock is written only when asked, while level and score always are.
		if(unlockChanged) writeInt("unlock", unlockLevel);
		writeInt("level", level);
		writeInt("current_score", currentScore);
		settings.save();
	}

	public final void saveSound() {
		int sound = soundOn ? 1 : 0;
		int vibration = vibrationOn ? 1 : 0;
		writeInt("sound", sound);
		writeInt("vibration", vibration);
		settings.save();
	}

	public final void saveNames() {
		for(int i = 0; i < names.length; i++) {
			writeString("name" + i, names[i]);
		}
		settings.save();
	}
	
	public final void saveScores() {
		for(int i = 0; i < scores.length; i++) {
			writeInt("score" + i, scores[i]);
		}
		settings.save();
	}
	
	public final void saveTrialOver() {
		int trialFinished = trialOver ? 1 : 0;
		writeInt("trialOver", trialFinished);
		settings.save();
	}
	
	private void writeInt(String key, int data) {
		// Example: 42 is stored as the bytes of "42", which readInt parses back.
		String value = data + "";
		byte[] buffer = value.getBytes();
		settings.writeBytes(key, buffer);		
	}

	private void writeString(String key, String data) {
		settings.writeString(key, data);
	}

	public final boolean isSoundOn() {
		return soundOn;
	}

	public final void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
	}

	public final boolean isVibrationOn() {
		return vibrationOn;
	}

	public final void setVibrationOn(boolean vibrationOn) {
		this.vibrationOn = vibrationOn;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final int getUnlockLevel() {
		return unlockLevel;
	}

	public final void unlockUpTo(int unlock) {
		// Only ever raises the unlock level; a lower value is ignored.
		if(unlockLevel < unlock) {
			unlockLevel = unlock;
		}
	}
	
	public final int getCurrentScore() {
		return currentScore;
	}

	public final void setCurrentScore(int currentScore) {
		this.currentScore = currentScore;
	}

	public final int[] getScores() {
		// Returns the live array, so edits by the caller change the table, and they are not saved
		// until saveScores runs.
		return scores;
	}

	public final void setScores(int[] scores) {
		// Keeps the caller's array itself and saves at once.
		this.scores = scores;
		saveScores();
	}

	public final String[] getNames() {
		return names;
	}

	public final void setNames(String[] names) {
		this.names = names;
		saveNames();
	}

	public final boolean isCheatMode() {
		return cheatMode;
	}

	public final void setTrialOver(boolean trialOver) {
		this.trialOver = trialOver;
	}

	public final boolean isTrialOver() {
		return trialOver;
	}
	
	protected final Storage createStorage() {
		return new Storage(2);
	}

	protected final GameCanvas createCanvas() {
		return new StarTVCanvas(this);
	}
	
    public final void startApp() throws MIDletStateChangeException {
    	// Runs on every start, including resumes.
    	AccountPage.connect(this);
        // A resume restarts the paused screens and timer instead of running the superclass start
        // again.
        if (paused) {
            paused = false;
            getCanvas().resumeScreens();
            getCanvas().startTimer();
        } else {
            super.startApp();
        }
    }

    public final void pauseApp() {
        synchronized (this) {
            // A second pause before a resume does nothing.
            if (!paused) {
                paused = true;
                getCanvas().pauseScreens();
                getCanvas().stopTimer();
                return;
            }
        }
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
    	// Disconnects before the superclass tears the app down.
    	AccountPage.disconnect();
        super.destroyApp(unconditional);
    }	
}
