package com.bridarix.maha;

/**
 * How an uncached item is played: streamed, or downloaded first and played when the download
 * ends. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
