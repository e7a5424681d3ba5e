package com.bridarix.maha;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

/**
 * Runs when the cache service has loaded this screen's cache file: an item the cache lists as
 * cached whose file is gone is marked uncached and READY again (as deleteCachedFile does), then
 * the rows are redrawn with the loaded status.
 */
final class LoadCacheTask extends AsyncTask<Void, Void, Void> {
	final Podcast13942 activity;
	private final Playlist playlist;
	private final AudioCacheService cacheService;

	LoadCacheTask(Podcast13942 activity) {
		this.activity = activity;
		this.playlist = activity.playlist;
		this.cacheService = activity.audioCacheService;
	}

	@Override
	protected Void doInBackground(Void... none) {
		if (playlist != null && cacheService != null) {
			for (int index = 0; index < playlist.getSize() && !isCancelled(); index++) {
				String uri = playlist.getItemUri(index);
				if (cacheService.isCached(uri) && !new File(cacheService.getFilePath(uri)).exists()) {
					cacheService.setCached(uri, false);
					cacheService.setStatus(uri, CacheStatus.READY);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void none) {
		activity.loadCacheTask = null;
		BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
