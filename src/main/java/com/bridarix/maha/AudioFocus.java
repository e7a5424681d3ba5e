package com.bridarix.maha;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the AudioManager for the audio focus on behalf of an AudioService, and pauses the service
 * when another app takes the focus away.
 */
class AudioFocus implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocus(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * True when the focus is granted for the stream.
	 */
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every kind of loss is negative. The focus is asked for again when playback resumes.
		if (focusChange < 0) {
			service.focusState = FocusState.NoFocus;
			if (service.isPlaying()) {
				service.pause(false);
			}
		}
	}
}
