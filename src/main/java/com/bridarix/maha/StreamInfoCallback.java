/*
 * Runs when StreamInfoTask's fetch finishes, from that task's onPostExecute on the main thread. It
 * clears the activity's pending-lookup fields and fills its track info fields from the item and
 * the stats. Only then does it open dialog 2.
 */
package com.bridarix.maha;

/**
 * Turns a live stream's listener stats into the track info dialog, as the radio screen's
 * MetadataResultHandler does: the progress dialog goes, the fields are set and dialog 2 opens.
 */
final class StreamInfoCallback implements MetadataCallback {
	final Podcast13942 activity;
	final AudioItem item;

	StreamInfoCallback(Podcast13942 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	public void onMetadataResult(ListenerStats result) {
		// The task and pending item are cleared first, so the lookup counts as finished whatever
		// the result.
		activity.removeDialog(3);
		activity.infoLoadTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoShoutcast = "";
		// A null result, or the very object ListenerStats.empty() returns (compared by reference,
		// as StreamInfoTask returns it on any failure), leaves only the item's title and an empty
		// stats text.
		if (result != null && result != ListenerStats.empty()) {
			String nl = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				// An item "News" with song "Song A" gives "News", a blank line, then "Song A".
				activity.trackInfoTitle = item.getTitle() + nl + nl + result.getSongTitle();
			}
			// Builds five lines: online when the stream status is nonzero and offline otherwise,
			// then current with unique listeners, peak, max and bitrate.
			activity.trackInfoShoutcast = activity.getString(result.getStreamStatus() != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + activity.getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners())
					+ nl + activity.getString(R.string.metadata_peak_listeners, result.getPeakListeners())
					+ nl + activity.getString(R.string.metadata_max_listeners, result.getMaxListeners())
					+ nl + activity.getString(R.string.metadata_bitrate, result.getBitrate());
		}
		// Stats carry no tags, so artist, album and year are blanked rather than kept from an
		// earlier item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
