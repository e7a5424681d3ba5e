package com.bridarix.maha;

import android.widget.Toast;

/**
 * The item's info could not be opened: the progress dialog goes and a toast names the item.
 */
final class ReportLoadErrorRunnable implements Runnable {
	final Podcast13942 activity;
	final AudioItem item;

	ReportLoadErrorRunnable(Podcast13942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, item.getTitle()),
				Toast.LENGTH_LONG).show();
	}
}
