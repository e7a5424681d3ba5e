package com.bridarix.maha;

import android.content.Context;
import android.content.res.Resources;

/**
 * Builds a playlist from the app's track arrays: file uris, titles, descriptions and track types,
 * one entry per track.
 */
public class PlaylistBuilder {

	private String id;
	private String[] files = new String[0];
	private String[] titles = new String[0];
	private String[] descriptions = new String[0];
	private String[] types = new String[0];
	private PlaylistSource source;
	private PlaylistMode playOrder = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String detailActivity;

	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public PlaylistBuilder setTracks(Context context, int filesArrayRes, int titlesArrayRes,
			int descriptionsArrayRes, int typesArrayRes) {
		Resources res = context.getResources();
		files = res.getStringArray(filesArrayRes);
		titles = res.getStringArray(titlesArrayRes);
		descriptions = res.getStringArray(descriptionsArrayRes);
		types = res.getStringArray(typesArrayRes);
		return this;
	}

	public PlaylistBuilder setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	public PlaylistBuilder setPlayOrder(PlaylistMode playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setDetailActivity(String detailActivity) {
		this.detailActivity = detailActivity;
		return this;
	}

	/**
	 * Null without an id. A missing title, description or type is empty; a missing type is FILE.
	 */
	public Playlist build() {
		if (id == null) {
			return null;
		}
		Playlist playlist = new Playlist(id, null);
		playlist.items.addAll(AudioItem.fromTracks(files, titles, descriptions, types));
		playlist.playOrder = playOrder;
		playlist.repeatMode = repeatMode;
		return playlist;
	}
}
