package com.bridarix.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound cache service to the episode and switches it to the podcast's cache file, which
 * the episode saves on stop; the episode then shows the shown track's cache status and saved
 * position.
 */
final class AudioCacheServiceConnection implements ServiceConnection {
	final Podcast13942_Episode episode;

	AudioCacheServiceConnection(Podcast13942_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		this.episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.episode.cacheServiceBound = true;
		this.episode.cacheService.switchCacheFile("Podcast13942_cache.dat");
		if ((this.episode.playlist != null) &&
				(this.episode.playlist.getItem(this.episode.currentTrackIndex) != null)) {
			this.episode.updateStatusFor(this.episode.getCurrentUri());
			this.episode.restoreProgress(this.episode.getCurrentUri());
		}
	}

	/**
	 * Only the flag is cleared; onStop drops the service reference.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.episode.cacheServiceBound = false;
	}
}
