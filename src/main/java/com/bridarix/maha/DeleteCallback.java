package com.bridarix.maha;

/**
 * Takes the outcome of a FileDeleteTask for one cached item back to the service, on the main
 * thread.
 */
public class DeleteCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * The item is no longer cached and is ready to be downloaded or streamed again.
	 */
	void onDeleted() {
		service.setCached(uri, false);
		service.setStatus(uri, CacheStatus.READY);
		service.broadcastDeleted(uri, path);
	}

	void onError() {
		service.broadcastErrorMessage(uri, service.getString(R.string.error_could_not_delete_file, path));
	}
}
