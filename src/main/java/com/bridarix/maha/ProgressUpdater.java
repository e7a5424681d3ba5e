/*
 * Refreshes the playback position display from the audio service, updating the seek bar when one
 * exists and the current-time text in either case.
 */
package com.bridarix.maha;

import android.text.format.DateUtils;

final class ProgressUpdater implements Runnable
{
    final Radio116237 activity;
    ProgressUpdater(final Radio116237 activity) {
        this.activity = activity;
    }

    /**
     * Refreshes progress and reposts itself every second only while playing, so updates stop on
     * their own after pause or stop.
     */
    public final void run() {
        // Without a service nothing is updated and the runnable is not posted again.
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                final int currentTime = this.activity.audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted.
                if (currentTime != -1) {
                    this.activity.seekBar.setProgress(currentTime);
                    Radio116237.setCurrentTimeText(this.activity, TimeFormat.formatMillis(currentTime));
                }
                else {
                    // The seek bar still receives the raw -1 here.
                    this.activity.seekBar.setProgress(currentTime);
                    Radio116237.setCurrentTimeText(this.activity, "0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    // The repost goes through the seek bar here, or through the time view when
                    // there is no seek bar, so the delay runs on whichever view is present.
                    this.activity.seekBar.postDelayed(this.activity.positionUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                final int currentTime = this.activity.audioService.getPosition();
                if (currentTime != -1) {
                    Radio116237.setCurrentTimeText(this.activity, TimeFormat.formatMillis(currentTime));
                }
                else {
                    Radio116237.setCurrentTimeText(this.activity, "0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.timeCurrentView.postDelayed(this.activity.positionUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    }
}
