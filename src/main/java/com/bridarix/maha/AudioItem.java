package com.bridarix.maha;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One track of a playlist. The uri identifies it: it keys the audio cache and is what the player
 * opens. The duration is in seconds; the date strings are parsed by DateParser where shown.
 */
public class AudioItem implements Parcelable {

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	String pubDate;
	int duration;
	String author;
	String subtitle;
	String album;
	String artist;
	String year;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * One item per file of the track arrays. A missing title or description is empty; a missing
	 * type is FILE.
	 */
	static List<AudioItem> fromTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i],
					i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "",
					TrackType.fromName(i < types.length ? types[i] : null)));
		}
		return items;
	}

	/**
	 * Two null items are the same item; otherwise both must be present with the same uri.
	 */
	public static boolean sameItem(AudioItem first, AudioItem second) {
		return first == second || (first != null && first.isSameAs(second));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public String getUri() { return uri; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getPubDate() { return pubDate; }
	public int getDuration() { return duration; }
	public String getAuthor() { return author; }
	public String getSubtitle() { return subtitle; }
	public String getAlbum() { return album; }
	public String getArtist() { return artist; }
	public String getYear() { return year; }
	public TrackType getType() { return type; }

	/**
	 * A file on this device, given by its path or a file: uri.
	 */
	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/**
	 * A file bundled in the app's assets, opened by its uri relative to the playlist's folder.
	 */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A remote audio file, which the audio cache can download; live streams and feeds are not.
	 */
	public boolean isDownloadable() {
		return type == TrackType.FILE && !isLocalFile();
	}

	/**
	 * No track kind restricts playback.
	 */
	public boolean isRestricted() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(author);
		out.writeString(subtitle);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.pubDate = in.readString();
			item.duration = in.readInt();
			item.author = in.readString();
			item.subtitle = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
