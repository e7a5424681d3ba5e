package com.bridarix.maha;

import android.widget.SeekBar;

/**
 * A position the user picks on the episode's seek bar seeks the service when it plays the shown
 * track; otherwise it is stored in the cache, where the next play of the track starts from.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast13942_Episode episode;

	SeekBarListener(Podcast13942_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser)
			return;
		AudioService service = this.episode.audioService;
		if ((service != null) && service.isPlaying() && (service.getCurrentItem() != null) &&
				this.episode.isCurrentUri(service.getCurrentItem().getUri()))
			service.seekTo(progress);
		else if ((this.episode.cacheService != null) && (this.episode.playlist != null))
			this.episode.cacheService.setProgress(this.episode.getCurrentUri(), progress);
		this.episode.setCurrentTimeText(TimeFormat.formatMillis(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
