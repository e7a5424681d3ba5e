package com.bridarix.maha;

/**
 * Status of a playlist manager's work. The names are persisted in preferences and sent in
 * broadcasts, so renaming a constant breaks values stored earlier.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
