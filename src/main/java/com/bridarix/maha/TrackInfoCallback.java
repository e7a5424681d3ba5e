package com.bridarix.maha;

/**
 * Turns a file's tags into the track info dialog: the progress dialog goes, the fields are set
 * and dialog 2 opens. A missing tag falls back to the item's own value; null tags (nothing could
 * be read) leave the item's values alone.
 */
final class TrackInfoCallback {
	final Podcast13942 activity;
	final AudioItem item;

	TrackInfoCallback(Podcast13942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	void onTrackInfo(AudioItem tags) {
		activity.removeDialog(3);
		activity.infoLoadTask = null;
		activity.pendingInfoItem = null;
		if (tags == null) {
			tags = item;
		}
		activity.trackInfoTitle = orElse(tags.getTitle(), item.getTitle());
		activity.trackInfoArtist = orElse(tags.getArtist(), item.getArtist());
		activity.trackInfoAlbum = orElse(tags.getAlbum(), item.getAlbum());
		activity.trackInfoYear = orElse(tags.getYear(), item.getYear());
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private static String orElse(String value, String fallback) {
		return value != null && value.length() > 0 ? value : fallback;
	}
}
