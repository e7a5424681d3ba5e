package com.bridarix.maha;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the full playlist from the track arrays: a podcast feed track is replaced by the feed's
 * episodes, fetched over HTTP; every other track is added as given. build() runs on a worker
 * thread; cancel() may come from the main thread and stops a running fetch.
 */
public class PlaylistExpander {

	private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	private final String id;
	private final String name;
	private String description;
	private String link;
	private String imageUrl;
	private String dateCreated;
	private String author;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private volatile TaskState state = TaskState.PENDING;
	private volatile HttpURLConnection connection;

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setLink(String link) {
		this.link = link;
		return this;
	}

	public PlaylistExpander setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public PlaylistExpander setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	/**
	 * One entry per track, as in the track arrays. A missing title or description is empty.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		tracks.addAll(AudioItem.fromTracks(files, titles, descriptions, types));
		return this;
	}

	/**
	 * Null when a feed cannot be fetched or parsed, or when cancelled (then isCancelled()).
	 */
	public Playlist build() {
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		Playlist playlist = new Playlist(id, name);
		playlist.description = description;
		playlist.link = link;
		playlist.imageUrl = imageUrl;
		playlist.dateCreated = dateCreated;
		playlist.author = author;
		for (AudioItem track : tracks) {
			if (track.getType() != TrackType.FEED) {
				playlist.items.add(track);
				continue;
			}
			try {
				addEpisodes(playlist, track.getUri());
			} catch (IOException | XmlPullParserException | RuntimeException e) {
				// A bad number, or the connection closed under a running read by cancel(), can
				// surface as a RuntimeException.
				if (!isCancelled()) {
					e.printStackTrace();
					state = TaskState.FAILED;
				}
				return null;
			}
			if (isCancelled()) {
				return null;
			}
		}
		if (isCancelled()) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * Adds one FILE item per feed item with an enclosure.
	 */
	private void addEpisodes(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException {
		connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try {
			InputStream in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			String uri = null;
			String title = null;
			String text = null;
			String pubDate = null;
			String itemAuthor = null;
			String subtitle = null;
			int duration = 0;
			boolean inItem = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
				String tag = parser.getName();
				boolean itunes = ITUNES.equals(parser.getNamespace());
				if (event == XmlPullParser.START_TAG && "item".equals(tag) && !itunes) {
					inItem = true;
					uri = title = text = pubDate = itemAuthor = subtitle = null;
					duration = 0;
				}
				else if (event == XmlPullParser.START_TAG && inItem) {
					if ("enclosure".equals(tag)) {
						uri = parser.getAttributeValue(null, "url");
					}
					else if ("title".equals(tag) && !itunes) {
						title = parser.nextText();
					}
					else if ("description".equals(tag)) {
						text = parser.nextText();
					}
					else if ("pubDate".equals(tag)) {
						pubDate = parser.nextText();
					}
					else if ("duration".equals(tag) && itunes) {
						duration = parseSeconds(parser.nextText());
					}
					else if ("author".equals(tag)) {
						itemAuthor = parser.nextText();
					}
					else if ("subtitle".equals(tag) && itunes) {
						subtitle = parser.nextText();
					}
				}
				else if (event == XmlPullParser.END_TAG && "item".equals(tag) && !itunes) {
					inItem = false;
					if (uri != null) {
						AudioItem episode = new AudioItem(uri, title, text, TrackType.FILE);
						episode.pubDate = pubDate;
						episode.duration = duration;
						episode.author = itemAuthor;
						episode.subtitle = subtitle;
						playlist.items.add(episode);
					}
				}
			}
		}
		finally {
			connection.disconnect();
		}
	}

	/**
	 * Seconds, or [[h:]m:]s as some feeds give them.
	 */
	private static int parseSeconds(String text) {
		int seconds = 0;
		for (String part : text.trim().split(":")) {
			seconds = seconds * 60 + Integer.parseInt(part.trim());
		}
		return seconds;
	}

	/**
	 * Stops a running fetch; build() then returns null and isCancelled() is true.
	 */
	public void cancel() {
		state = TaskState.CANCELLED;
		HttpURLConnection running = connection;
		if (running != null) {
			running.disconnect();
		}
	}

	public boolean isPending() { return state == TaskState.PENDING; }
	public boolean isRunning() { return state == TaskState.RUNNING; }
	public boolean isCancelled() { return state == TaskState.CANCELLED; }
}
