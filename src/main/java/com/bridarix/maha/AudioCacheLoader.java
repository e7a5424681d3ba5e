package com.bridarix.maha;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the named file and broadcasts LOADED with
 * the map, or ERROR, with the file name. A file not written yet loads as an empty map, so that
 * the service takes the name as its loaded file and saves the map there later.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent("com.bridarix.maha.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap cache = new AudioCacheMap();
			try {
				FileInputStream in = openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
						bytes.write(buffer, 0, count);
					}
				}
				finally {
					in.close();
				}
				parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch (FileNotFoundException e) {
				// Nothing saved under this name yet.
			}
			broadcast.setAction("com.bridarix.maha.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		}
		catch (Exception e) {
			// An unreadable or damaged file
			e.printStackTrace();
		}
		finally {
			parcel.recycle();
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
