/*
 * Holds the seven values of one stats reading, fixed at construction and read through one getter
 * each, with no setters.
 */
package com.bridarix.maha;

/**
 * A stream server's listener stats, as its stats page gives them. empty() is the one value for
 * "no stats", compared by identity.
 */
final class ListenerStats {
	/**
	 * All numbers zero and an empty title; a parsed reading that happens to hold these same values
	 * is another object, so it does not count as empty().
	 */
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	ListenerStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static ListenerStats empty() {
		return EMPTY;
	}

	int getCurrentListeners() { return currentListeners; }
	int getStreamStatus() { return streamStatus; }
	int getPeakListeners() { return peakListeners; }
	int getMaxListeners() { return maxListeners; }
	int getUniqueListeners() { return uniqueListeners; }
	int getBitrate() { return bitrate; }
	String getSongTitle() { return songTitle; }
}
