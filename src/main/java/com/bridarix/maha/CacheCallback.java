package com.bridarix.maha;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheCallback {
	void onStatusChanged(String uri, CacheStatus status);
}
