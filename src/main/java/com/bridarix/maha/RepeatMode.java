package com.bridarix.maha;

/**
 * What happens at the end of a track: go on and stop after the last, play it again, or wrap.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
