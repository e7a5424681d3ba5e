package com.bridarix.maha;

/**
 * The callback of a map that the loader replaced the service's map with: a status change goes out
 * as the service's STATUS_CHANGE broadcast.
 */
public class CacheLoaderListener implements CacheCallback {

	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public CacheLoaderListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
