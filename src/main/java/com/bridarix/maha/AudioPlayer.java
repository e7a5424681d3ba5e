package com.bridarix.maha;

import android.media.MediaPlayer;

/**
 * The MediaPlayer an AudioService plays one track with. It remembers that the track was
 * prepared, so it can tell what it supports before the service asks it to do it.
 */
class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {

	private final MediaPlayer.OnPreparedListener listener;
	private boolean prepared;

	AudioPlayer(MediaPlayer.OnPreparedListener listener) {
		this.listener = listener;
		setOnPreparedListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		listener.onPrepared(mediaPlayer);
	}

	/**
	 * SEEK_TO needs a prepared track of known length; a live stream has none.
	 */
	boolean supportsAction(MediaAction action) {
		return action == MediaAction.SEEK_TO && prepared && getDuration() > 0;
	}
}
