package com.bridarix.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the list screen's binding to the cache service: the service becomes the list's status
 * source and switches to this screen's cache file, whose LOADED broadcast the screen answers.
 */
final class AudioCacheConnection implements ServiceConnection {
	final Podcast13942 activity;

	AudioCacheConnection(Podcast13942 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.audioCacheBound = true;
		PlaylistRowAdapter listAdapter = (PlaylistRowAdapter) activity.getListAdapter();
		if (listAdapter != null) {
			listAdapter.setStatusSource(activity.audioCacheService);
		}
		activity.audioCacheService.switchCacheFile("Podcast13942_cache.dat");
	}

	/**
	 * Only the flag is cleared; the service reference is kept, as for the radio screen.
	 */
	public void onServiceDisconnected(ComponentName name) {
		activity.audioCacheBound = false;
	}
}
