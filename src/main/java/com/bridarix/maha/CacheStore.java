package com.bridarix.maha;

/**
 * The audio cache keyed by item uri: per item its status, its progress (the playback position in
 * ms), whether its file is cached, and the file's path.
 */
public interface CacheStore {
	boolean contains(String uri);
	CacheItem getItem(String uri);
	boolean isCached(String uri);
	void setCached(String uri, boolean cached);
	int getProgress(String uri);
	void setProgress(String uri, int progress);
	void setItemStatus(String uri, int progress, CacheStatus status);
	CacheStatus getStatus(String uri);
	void setStatus(String uri, CacheStatus status);
	/**
	 * The folder that holds the cached files.
	 */
	String getCacheFolder();
	String getFilePath(String uri);
	String getFileName(String path);
	void setPath(String uri, String path);
	String createFilePath(String uri);
	/**
	 * The position an item was paused or stopped at, in ms; 0 when none is stored.
	 */
	int getPausedPosition(String uri);
	void setCallback(CacheCallback callback);
}
