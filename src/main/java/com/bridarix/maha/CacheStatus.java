package com.bridarix.maha;

import android.content.Context;

/**
 * Cache and playback status of one audio item. The names are sent in broadcasts and read back
 * with valueOf, so renaming a constant breaks receivers.
 */
public enum CacheStatus {
	NONE(R.string.cache_status_none),
	READY(R.string.cache_status_ready),
	QUEUED(R.string.cache_status_queued),
	DOWNLOADING(R.string.cache_status_downloading),
	DOWNLOADED(R.string.cache_status_downloaded),
	CANCELLED(R.string.cache_status_cancelled),
	ERROR(R.string.cache_status_error),
	PAUSED(R.string.cache_status_paused),
	STOPPED(R.string.cache_status_stopped),
	PLAYING(R.string.cache_status_playing),
	STREAMING(R.string.cache_status_streaming);

	private final int labelId;

	CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
