/*
 * Checks the rows PlaylistRowAdapter builds for a playlist of four entries, one of them null,
 * against an AudioCacheMap of positions and cache states. It covers the title, description, status
 * and date texts, and which play marker shows for the current track in each playback state.
 */
package com.bridarix.maha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRowAdapterTest {

	private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

	/**
	 * Duration is in seconds: 300 shows as 5:00 in front of the description, and 0 leaves the
	 * description alone.
	 */
	private static AudioItem item(String uri, int duration, String description, String date) {
		AudioItem item = new AudioItem(uri, "Title " + uri, description, TrackType.FILE);
		item.duration = duration;
		item.pubDate = date;
		return item;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable's resource id when the marker is visible and 0 when it is hidden.
	 */
	private static int marker(View row) {
		ImageView marker = (ImageView) row.findViewById(R.id.play_marker);
		return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void rowsShowTitlesDescriptionsDatesMarkersAndPausedPositions() {
		Playlist playlist = new Playlist("id", "name");
		// Locale.US keeps the day and month names in the written date in English whatever the
		// default locale is.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		playlist.items.add(item("a", 300, "Intro", rfc822.format(new Date(System.currentTimeMillis() - 2 * 3600000))));
		playlist.items.add(item("b", 0, "Only text", "not a date"));
		playlist.items.add(null);
		playlist.items.add(item("d", 0, null, null));
		AudioCacheMap cache = new AudioCacheMap();
		// 90500 ms into a 300 s item reads 1:30, and 90.5 / 300 is about 30.2 %, shown as 30%.
		// Item b has no duration, so its 61000 ms shows as 1:01 with no percentage, and its
		// STOPPED entry still reads "Paused at".
		cache.setItemStatus("a", 90500, CacheStatus.PAUSED);
		cache.setItemStatus("b", 61000, CacheStatus.STOPPED);
		cache.setStatus("d", CacheStatus.DOWNLOADING);
		PlaylistRowAdapter adapter = new PlaylistRowAdapter(RuntimeEnvironment.getApplication(), playlist, cache);
		assertEquals(4, adapter.getCount());

		View first = adapter.getView(0, null, parent);
		assertEquals("Title a", text(first, R.id.title));
		assertEquals("5:00 - Intro", text(first, R.id.description));
		assertEquals("Paused at 1:30 (30%)", text(first, R.id.status));
		// Two hours back reads "2 hr. ago", while a date that does not parse is shown as written.
		assertEquals("2 hr. ago", text(first, R.id.date));
		// No current index is set yet, so the marker is hidden.
		assertEquals(0, marker(first));

		View second = adapter.getView(1, null, parent);
		assertEquals("Only text", text(second, R.id.description));
		assertEquals("not a date", text(second, R.id.date));
		assertEquals("Paused at 1:01", text(second, R.id.status));

		// The null entry still gets a row, named by its index.
		assertEquals("Error: item 2 is null", text(adapter.getView(2, null, parent), R.id.title));
		assertEquals("Downloading…", text(adapter.getView(3, null, parent), R.id.status));

		playlist.setCurrentIndex(0);
		playlist.setPlaybackState(PlaybackState.Stopped);
		// The row first is passed back as convertView, so the marker follows the playback state on
		// a reused view.
		assertEquals(R.drawable.indicator_current_track, marker(adapter.getView(0, first, parent)));
		playlist.setPlaybackState(PlaybackState.Paused);
		assertEquals(R.drawable.indicator_paused, marker(adapter.getView(0, first, parent)));
		playlist.setPlaybackState(PlaybackState.Playing);
		assertEquals(R.drawable.indicator_playing, marker(adapter.getView(0, first, parent)));
	}
}
