package com.bridarix.maha;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The lookup behind the track info dialog, whichever kind of source the item has.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The retriever's title, album, artist and year tags as an item; the retriever is released.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever) {
		AudioItem tags = new AudioItem(null,
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, null);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		try {
			retriever.release();
		} catch (IOException e) {
		}
		return tags;
	}
}
