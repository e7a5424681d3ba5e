package com.bridarix.maha;

/**
 * An action a player may or may not support for the track it holds.
 */
public enum MediaAction {
	SEEK_TO
}
