package com.bridarix.maha;

import android.widget.ScrollView;

/**
 * Scrolls the track info text back to where it was when the state was last saved (0 for a new
 * dialog).
 */
final class RestoreScrollRunnable implements Runnable {
	final Podcast13942 activity;
	final ScrollView scrollView;

	RestoreScrollRunnable(Podcast13942 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
