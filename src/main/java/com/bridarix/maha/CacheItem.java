package com.bridarix.maha;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

	private static final CacheItem EMPTY = new CacheItem();

	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean cached;
	String path = "";

	public static CacheItem empty() {
		return EMPTY;
	}
}
