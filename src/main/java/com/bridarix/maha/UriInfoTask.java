package com.bridarix.maha;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote one; null when they cannot be read.
 */
final class UriInfoTask extends TrackInfoLoader<String, AudioItem> {
	final TrackInfoCallback callback;

	UriInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			if (uris[0].startsWith("/")) {
				retriever.setDataSource(uris[0]);
			} else {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		callback.onTrackInfo(tags);
	}
}
