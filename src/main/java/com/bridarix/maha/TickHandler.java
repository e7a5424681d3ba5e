package com.bridarix.maha;

/**
 * What the episode's ProgressTimer runs on each tick: while the service plays the shown track,
 * the seek bar and current time follow the service's position.
 */
final class TickHandler implements Runnable {
	final Podcast13942_Episode episode;

	TickHandler(Podcast13942_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void run() {
		AudioService service = this.episode.audioService;
		if ((service != null) && service.isPlaying() && (service.getCurrentItem() != null) &&
				this.episode.isCurrentUri(service.getCurrentItem().getUri()) &&
				(this.episode.getSeekBar() != null)) {
			int position = service.getPosition();
			this.episode.seekBar.setProgress(position);
			this.episode.setCurrentTimeText(TimeFormat.formatMillis(position));
		}
	}
}
