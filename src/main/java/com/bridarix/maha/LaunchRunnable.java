package com.bridarix.maha;

import android.content.Intent;

/**
 * Starts the activity the intent names; ActivityHooks.launch runs it.
 */
final class LaunchRunnable implements Runnable {
	final Podcast13942 activity;
	final Intent intent;

	LaunchRunnable(Podcast13942 activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public void run() {
		activity.startActivity(intent);
	}
}
