package com.bridarix.maha;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with the index of the current one (-1 for none), its play
 * order, repeat mode and playback state, and the feed's descriptive fields. Components share one
 * instance through static fields rather than parcels.
 */
public class Playlist {

	final String id;
	final String name;
	String description;
	String link;
	String imageUrl;
	String dateCreated;
	String author;
	String folder;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	int currentIndex = -1;
	PlaylistMode playOrder = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaybackState playbackState = PlaybackState.Stopped;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * True when a track of the two arrays is a feed that expands into more tracks.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromName(types[i]) == TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	public int getSize() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public AudioItem getFirstItem() {
		return getItem(0);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOfItem(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) != null && uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same playlist, perhaps in another version: the ids are equal.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same items in the same order.
	 */
	public boolean matches(Object other) {
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.getSize() != getSize()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.sameItem(items.get(i), playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next item; past the last one it wraps only when repeating all tracks.
	 */
	public void moveToNext(AdvanceReason reason) {
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the previous item; before the first one it wraps only when repeating all tracks.
	 */
	public void moveToPrevious() {
		if (currentIndex > 0) {
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	public PlaylistMode getPlayOrder() { return playOrder; }
	public void setPlayOrder(PlaylistMode playOrder) { this.playOrder = playOrder; }
	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }
	public PlaybackState getPlaybackState() { return playbackState; }
	public void setPlaybackState(PlaybackState state) { this.playbackState = state; }

	public String getId() { return id; }
	public String getName() { return name; }
	public String getFolder() { return folder; }
	public String getDescription() { return description; }
	public String getLink() { return link; }
	public String getImageUrl() { return imageUrl; }
	public String getDateCreated() { return dateCreated; }
	public String getAuthor() { return author; }
}
