package com.al.bpgamedev.util;

/** A countdown from a time to 0, counting while it is started and not paused. */
public final class GameTimer {

	private final long time;

	/** The time counted before the present run. */
	private long counted = 0;

	/** When the present run began; -1 while the timer does not count. */
	private long runningSince = -1;

	private boolean started = false;

	private boolean stopped = false;

	private GameTimer(long time) {
		this.time = time;
	}

	public static GameTimer create(long time) {
		return new GameTimer(time);
	}

	/** Counts down from where the clock stands, unless it counts already or was stopped. */
	public synchronized void start() {
		if (runningSince < 0 && !stopped) {
			started = true;
			runningSince = System.currentTimeMillis();
		}
	}

	public synchronized void pause() {
		if (runningSince >= 0) {
			counted += System.currentTimeMillis() - runningSince;
			runningSince = -1;
		}
	}

	/** Counts on after a pause; a timer that was never started stays as it is. */
	public synchronized void resume() {
		if (started) {
			start();
		}
	}

	public synchronized void stop() {
		pause();
		stopped = true;
	}

	public synchronized long getRemainingTime() {
		long spent = counted;
		if (runningSince >= 0) {
			spent += System.currentTimeMillis() - runningSince;
		}
		return spent >= time ? 0 : time - spent;
	}
}
