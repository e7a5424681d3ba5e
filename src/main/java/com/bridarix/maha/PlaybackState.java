package com.bridarix.maha;

/**
 * State of the audio player. The names are broadcast and stored, so they keep their mixed case.
 */
public enum PlaybackState {
	Stopped, Preparing, Playing, Paused
}
