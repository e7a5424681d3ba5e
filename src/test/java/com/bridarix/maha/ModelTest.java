/*
 * Checks model and helper behaviour under Robolectric. It covers Parcel round trips of AudioItem
 * and AudioCacheMap, TimeFormat's texts and DateParser on feed and tag dates. It also covers the
 * preferences screen's play mode setting.
 */
package com.bridarix.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	/**
	 * Writes the value, rewinds the parcel to its start and reads it back through creator; without
	 * the rewind the read would begin after the written data.
	 */
	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void audioItemAndCacheMapSurviveAParcel() {
		AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "About A", TrackType.FILE);
		item.pubDate = "Mon, 02 Mar 2026 10:00:00 +0000";
		item.duration = 300;
		item.author = "Host";
		AudioItem copy = roundTrip(item, AudioItem.CREATOR);
		assertTrue(AudioItem.sameItem(item, copy));
		assertEquals("About A", copy.getDescription());
		assertEquals(item.getPubDate(), copy.getPubDate());
		assertEquals(300, copy.getDuration());
		assertEquals("Host", copy.getAuthor());
		assertTrue(copy.isDownloadable());

		AudioCacheMap map = new AudioCacheMap();
		// An entry paused at 90500 ms must keep its status, position, cached flag and path across
		// the parcel.
		map.setItemStatus("u", 90500, CacheStatus.PAUSED);
		map.setCached("u", true);
		map.setPath("u", "/cache/u.mp3");
		AudioCacheMap mapCopy = roundTrip(map, AudioCacheMap.CREATOR);
		assertEquals(CacheStatus.PAUSED, mapCopy.getStatus("u"));
		assertEquals(90500, mapCopy.getPausedPosition("u"));
		assertTrue(mapCopy.isCached("u"));
		assertEquals("/cache/u.mp3", mapCopy.getFilePath("u"));
		// An unknown key reads as NONE with progress -1.
		assertEquals(CacheStatus.NONE, mapCopy.getStatus("other"));
		assertEquals(-1, mapCopy.getProgress("other"));
	}

	@Test
	public void timesAndPercentsFollowTheirUnits() {
		// 62999 ms truncates to 62 s, which is 1:02, and -1 is clamped to 0:00. 3661 s is 1 h, 1
		// min and 1 s, and 2048 bytes are 2 KiB.
		assertEquals("1:02", TimeFormat.formatMillis(62999));
		assertEquals("0:00", TimeFormat.formatMillis(-1));
		assertEquals("1:01:01", TimeFormat.formatDuration(3661));
		assertEquals("30%", TimeFormat.formatPercent(90, 300));
		assertEquals(2, TimeFormat.toProgress(2048));
		// Android's Formatter shows 1000 and 2000 bytes as 1.0 kB and 2.0 kB.
		assertEquals("Downloading 1.0 kB of 2.0 kB", TimeFormat.formatProgress(RuntimeEnvironment.getApplication(),
				1000, 2000, "Downloading %1$s of %2$s").toString());
	}

	@Test
	public void datesParseFromFeedsAndTagsOrGiveNull() {
		// A UTC calendar makes the +0000 time read as hour 10 whatever the machine's time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(DateParser.parse("Mon, 2 Mar 2026 10:30:00 +0000"));
		assertEquals(2026, calendar.get(Calendar.YEAR));
		assertEquals(10, calendar.get(Calendar.HOUR_OF_DAY));
		calendar.setTime(DateParser.parse("1999"));
		assertEquals(1999, calendar.get(Calendar.YEAR));
		// Surrounding spaces are ignored, but text after a date makes the parse give null.
		assertEquals(DateParser.parse("2026-03-02"), DateParser.parse(" 2026-03-02 "));
		assertNull(DateParser.parse("next Tuesday"));
		assertNull(DateParser.parse("2026-03-02 and more"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void preferencesShowTheStoredModeAndChangeTheDefault() {
		// DOWNLOAD is stored before the screen is built, so the screen must show the stored value
		// as its summary.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Download, then play", mode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		// Setting a new value changes both the summary and what getDefaultPlayMode returns.
		mode.setValue("STREAM");
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
	}
}
