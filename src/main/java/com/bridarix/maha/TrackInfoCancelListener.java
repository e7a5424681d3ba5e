package com.bridarix.maha;

import android.content.DialogInterface;

/**
 * Back closes the track info dialog as OK does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13942 activity;

	TrackInfoCancelListener(Podcast13942 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
