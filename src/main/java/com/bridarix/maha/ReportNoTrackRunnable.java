package com.bridarix.maha;

import android.widget.Toast;

/**
 * There was no item to get info for: the progress dialog goes and a toast says so.
 */
final class ReportNoTrackRunnable implements Runnable {
	final Podcast13942 activity;

	ReportNoTrackRunnable(Podcast13942 activity) {
		this.activity = activity;
	}

	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
	}
}
