package com.bridarix.maha;

/**
 * Receives a live stream's listener stats from StreamInfoTask on the main thread.
 */
interface MetadataCallback {
	void onMetadataResult(ListenerStats result);
}
