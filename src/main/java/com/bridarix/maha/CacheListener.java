package com.bridarix.maha;

/**
 * The callback of the service's map, its own or the one the loader replaced it with: a status change
 * goes out as the service's STATUS_CHANGE broadcast.
 */
public class CacheListener implements CacheCallback {

	private final AudioCacheService service;

	public CacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
