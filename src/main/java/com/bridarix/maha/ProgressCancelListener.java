package com.bridarix.maha;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the lookup and forgets its item.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13942 activity;

	ProgressCancelListener(Podcast13942 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		if (activity.infoLoadTask != null) {
			activity.infoLoadTask.cancel(true);
			activity.infoLoadTask = null;
		}
		activity.pendingInfoItem = null;
	}
}
