package com.bridarix.maha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and writes a playlist as JSON in a file of the app's files folder. The first line is a
 * header with the time the playlist was saved, the second the playlist itself, so the header can
 * be read alone to decide whether the playlist is worth parsing. A cancel sets {@link #state}
 * from the main thread; a running read or write checks it and stops.
 */
public class PlaylistStorage {

	volatile TaskState state = TaskState.PENDING;
	/**
	 * When the playlist read was saved, in milliseconds since the epoch.
	 */
	long timestamp;
	private Playlist playlist;
	private String filename;

	public PlaylistStorage() {
	}

	public PlaylistStorage(Playlist playlist) {
		this.playlist = playlist;
	}

	public boolean isPending() { return state == TaskState.PENDING; }
	public boolean isRunning() { return state == TaskState.RUNNING; }
	public boolean isCancelled() { return state == TaskState.CANCELLED; }
	public boolean hasFailed() { return state == TaskState.FAILED; }

	/**
	 * Reads the header line only and sets timestamp; the filename is kept for readPlaylist.
	 */
	public void readHeader(Context context, String filename) throws IOException {
		this.filename = filename;
		String line = readLine(context, 0);
		if (line == null) {
			return;
		}
		try {
			timestamp = new JSONObject(line).getLong("timestamp");
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(filename + ": broken header", e);
		}
		finish();
	}

	/**
	 * Reads the playlist of the file whose header was read; null when cancelled.
	 */
	public Playlist readPlaylist(Context context) throws IOException {
		String line = readLine(context, 1);
		if (line == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(line);
			Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
			result.description = json.optString("description", null);
			result.link = json.optString("link", null);
			result.imageUrl = json.optString("imageUrl", null);
			result.dateCreated = json.optString("dateCreated", null);
			result.author = json.optString("author", null);
			result.folder = json.optString("folder", null);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length() && !isCancelled(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
						entry.optString("description", null), TrackType.valueOf(entry.getString("type")));
				item.pubDate = entry.optString("pubDate", null);
				item.duration = entry.optInt("duration");
				item.author = entry.optString("author", null);
				item.subtitle = entry.optString("subtitle", null);
				item.album = entry.optString("album", null);
				item.artist = entry.optString("artist", null);
				item.year = entry.optString("year", null);
				result.items.add(item);
			}
			result.currentIndex = json.getInt("currentIndex");
			result.playOrder = PlaylistMode.valueOf(json.getString("playOrder"));
			result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			if (isCancelled()) {
				return null;
			}
			finish();
			return result;
		} catch (JSONException | IllegalArgumentException e) {
			state = TaskState.FAILED;
			throw new IOException(filename + ": broken playlist", e);
		}
	}

	/**
	 * Writes the header with the current time and the playlist given to the constructor. Nothing
	 * is written when cancelled.
	 */
	public void write(Context context, String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		state = TaskState.RUNNING;
		String text;
		try {
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("link", playlist.link);
			json.put("imageUrl", playlist.imageUrl);
			json.put("dateCreated", playlist.dateCreated);
			json.put("author", playlist.author);
			json.put("folder", playlist.folder);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("type", item.type.name());
				entry.put("pubDate", item.pubDate);
				entry.put("duration", item.duration);
				entry.put("author", item.author);
				entry.put("subtitle", item.subtitle);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("year", item.year);
				items.put(entry);
			}
			json.put("items", items);
			json.put("currentIndex", playlist.currentIndex);
			json.put("playOrder", playlist.playOrder.name());
			json.put("repeatMode", playlist.repeatMode.name());
			text = new JSONObject().put("timestamp", System.currentTimeMillis()) + "\n" + json + "\n";
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(filename + ": cannot write playlist", e);
		}
		if (isCancelled()) {
			return;
		}
		try (FileWriter writer = new FileWriter(context.getFileStreamPath(filename))) {
			writer.write(text);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
		finish();
	}

	/**
	 * The line at index of the file named to readHeader; null when cancelled. A missing file
	 * throws FileNotFoundException, a file without that line an IOException.
	 */
	private String readLine(Context context, int index) throws IOException {
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		try (BufferedReader reader = new BufferedReader(new FileReader(context.getFileStreamPath(filename)))) {
			String line = reader.readLine();
			for (int i = 0; i < index && line != null && !isCancelled(); i++) {
				line = reader.readLine();
			}
			if (isCancelled()) {
				return null;
			}
			if (line == null) {
				state = TaskState.FAILED;
				throw new IOException(filename + ": line " + (index + 1) + " missing");
			}
			return line;
		} catch (FileNotFoundException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	/**
	 * A cancel that came in meanwhile stays.
	 */
	private void finish() {
		if (!isCancelled()) {
			state = TaskState.FINISHED;
		}
	}
}
