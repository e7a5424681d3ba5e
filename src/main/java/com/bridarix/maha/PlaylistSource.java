package com.bridarix.maha;

/**
 * Where a playlist's tracks come from.
 */
public enum PlaylistSource {
	MANUAL
}
