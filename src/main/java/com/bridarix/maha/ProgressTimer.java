package com.bridarix.maha;

import android.os.Handler;
import android.text.format.DateUtils;

/**
 * Runs its task on the main thread once a second from start() until stop().
 */
final class ProgressTimer implements Runnable {
	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	ProgressTimer(Runnable task) {
		this.task = task;
	}

	void start() {
		if (!running) {
			running = true;
			handler.post(this);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	public void run() {
		if (running) {
			task.run();
			handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
		}
	}
}
