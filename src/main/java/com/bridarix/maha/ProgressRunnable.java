package com.bridarix.maha;

import android.widget.TextView;

/**
 * Shows the playback position of the list's playlist in the seek bar and the current time view.
 */
final class ProgressRunnable implements Runnable {
	final Podcast13942 activity;

	ProgressRunnable(Podcast13942 activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.isPlayingCurrentPlaylist()) {
			int position = activity.audioService.getPosition();
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(position);
			}
			if (activity.currentTimeView == null) {
				activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
			}
			if (activity.currentTimeView != null) {
				activity.currentTimeView.setText(TimeFormat.formatMillis(position));
			}
		}
	}
}
