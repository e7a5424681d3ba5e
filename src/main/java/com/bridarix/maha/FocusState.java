package com.bridarix.maha;

/**
 * Whether the AudioService holds the audio focus.
 */
public enum FocusState {
	NoFocus, Focused
}
