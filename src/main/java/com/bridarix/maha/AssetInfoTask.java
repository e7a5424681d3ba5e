package com.bridarix.maha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets; null when the file has none that can be read.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, AudioItem> {
	final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem tags) {
		callback.onTrackInfo(tags);
	}
}
