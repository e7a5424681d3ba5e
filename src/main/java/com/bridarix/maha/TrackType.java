package com.bridarix.maha;

/**
 * Kind of a track, read from a track-types array: a remote audio file that can be downloaded,
 * a live stream, a podcast feed that expands into its episodes, or an audio file bundled in the
 * app's assets.
 */
public enum TrackType {
	FILE, STREAM, FEED, ASSET;

	/**
	 * An unknown or empty name is a plain FILE.
	 */
	public static TrackType fromName(String name) {
		for (TrackType type : values()) {
			if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
				return type;
			}
		}
		return FILE;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}
}
