package com.bridarix.maha;

/**
 * Order in which a playlist's items are played.
 */
public enum PlaylistMode {
	SEQUENTIAL
}
