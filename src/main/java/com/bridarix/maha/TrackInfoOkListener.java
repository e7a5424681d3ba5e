package com.bridarix.maha;

import android.content.DialogInterface;

/**
 * OK closes the track info dialog; it is built again for the next item.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Podcast13942 activity;

	TrackInfoOkListener(Podcast13942 activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.removeDialog(2);
	}
}
