package com.bridarix.maha;

/**
 * Clears the "deleted" status the episode shows after its file was deleted.
 */
final class ClearStatusTask implements Runnable {
	final Podcast13942_Episode$AudioCacheServiceReceiver receiver;

	ClearStatusTask(Podcast13942_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		this.receiver.episode.showStatus("");
	}
}
