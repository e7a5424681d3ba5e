/*
 * Keeps one cache record per item uri (status, progress, cached flag and file path) in a hash map.
 * Any write creates the record, but a read of an unknown uri falls back to CacheItem.empty() and
 * adds nothing. A status write reports to the callback only when the status really changes. The
 * whole map is written to a Parcel and rebuilt from one in the same field order.
 */
package com.bridarix.maha;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from item uri to CacheItem, parcelled whole to save and load it. A
 * status change is reported to the callback, if one is set.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheCallback callback;

	/**
	 * An unknown uri gets a new entry.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	@Override
	public int getProgress(String uri) {
		// -1 marks a uri with no record, so it differs from a stored progress of 0.
		return contains(uri) ? getItem(uri).progress : -1;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setItemStatus(String uri, int progress, CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		CacheItem item = entry(uri);
		// Setting the status a record already has fires no callback.
		if (item.status != status) {
			item.status = status;
			if (callback != null) {
				callback.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bridarix.maha/cache").getPath();
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * The last segment of a path or uri.
	 */
	@Override
	public String getFileName(String path) {
		// For "podcasts/ep1.mp3" this gives "ep1.mp3"; with no slash, lastIndexOf returns -1 and
		// the whole string is kept.
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	/**
	 * The uri's file name in the cache folder, prefixed with the uri's hash so that two uris with
	 * the same file name keep two files.
	 */
	@Override
	public String createFilePath(String uri) {
		String name = getFileName(uri).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	@Override
	public int getPausedPosition(String uri) {
		// A progress of -1 or any other negative value resumes from 0.
		return Math.max(getItem(uri).progress, 0);
	}

	@Override
	public void setCallback(CacheCallback callback) {
		this.callback = callback;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// The status is stored by name, so renaming a CacheStatus constant makes valueOf throw
			// when an older file is read.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.path);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less yields an empty map. The new map has no callback, and a
			// repeated uri overwrites the earlier record.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.cached = in.readInt() != 0;
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
