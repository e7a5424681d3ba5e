package com.bridarix.maha;

import android.os.Environment;

public final class StorageHelper {

	private StorageHelper() {
	}

	/**
	 * True while external storage is mounted for reading and writing.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
