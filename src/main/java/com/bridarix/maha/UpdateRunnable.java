/*
 * Tells the activity's list adapter, when there is one, that its data changed, so every row is
 * redrawn.
 */
package com.bridarix.maha;

import android.widget.BaseAdapter;

/**
 * Redraws the list's rows.
 */
final class UpdateRunnable implements Runnable {
	final Podcast13942 activity;

	UpdateRunnable(Podcast13942 activity) {
		this.activity = activity;
	}

	public void run() {
		BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
