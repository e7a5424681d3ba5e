/*
 * Each test drives AudioService with start intents built by send, which first clears received.
 * Assertions therefore see only the broadcasts that one intent caused. setUp binds the service,
 * fills a playlist with three 10 s tracks, sets player type 2 and records the service's
 * broadcasts. The play helper advances the main looper's clock, which moves simulated playback
 * forward. The last test drives SoundboardService the same way.
 */
package com.bridarix.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService through their own intents and binder, with three described
 * 10 s tracks on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Actions, broadcasts and extras are named by these prefixes plus a suffix such as PLAY,
	 * STATE_CHANGED or TRACK_INDEX.
	 */
	private static final String ACTION = "com.bridarix.maha.audio.action.";
	private static final String BROADCAST = "com.bridarix.maha.broadcast.";
	private static final String EXTRA = "com.bridarix.maha.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final Playlist playlist = new Playlist("p", "Podcast");
	private AudioCacheService cache;
	private AudioService service;

	@Before
	public void setUp() {
		cache = ServiceHost.service(AudioCacheService.class);
		// The binder hands back the service object itself, so tests can call it directly as well
		// as through intents.
		service = (AudioService) ((ServiceBinder) ServiceHost.service(AudioService.class)
				.onBind(new Intent(ACTION + "START"))).getService();
		for (int i = 0; i < 3; i++) {
			String uri = "http://localhost/" + i + ".mp3";
			// Every track is described as 10000 ms long, which the completion and seek tests rely
			// on.
			ServiceHost.describeMedia(uri, 10000);
			playlist.items.add(new AudioItem(uri, "Track " + i, null, TrackType.FILE));
		}
		service.setPlaylist(playlist);
		service.setPlayerType(2);
		ServiceHost.record(received, BROADCAST, "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
		// Idling here runs anything posted during set-up before a test sends its first intent.
		ServiceHost.idle();
	}

	private void send(String action, int track, int seekTo) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative track leaves out both the track index and the player type, and a negative
		// seekTo leaves out SEEK_TO.
		if (track >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", track);
			intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
		}
		if (seekTo >= 0) {
			intent.putExtra(EXTRA + "SEEK_TO", seekTo);
		}
		received.clear();
		app.startService(intent);
		ServiceHost.deliverStartedServices();
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : received) {
			if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	private static void play(long millis) {
		// Moves the main looper's clock on by millis, and the simulated player's position moves
		// with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playGoesPreparingThenPlayingAndKeepsThePlaylistInStep() {
		send(ACTION + "PLAY", 1, -1);

		// TRACK_CHANGED must come before any state broadcast.
		assertEquals(BROADCAST + "TRACK_CHANGED", received.get(0).getAction());
		assertEquals(1, received.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("[Preparing, Playing]", states().toString());
		Intent playing = received.get(received.size() - 1);
		assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		// The PLAYING broadcast carries the player type and the item it plays, which must be the
		// playlist's item 1.
		assertTrue(playlist.getItem(1).isSameAs((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
		assertEquals(1, service.getTrackIndex());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
		assertTrue(service.isStreaming());
		assertTrue(shadowOf(service.player).isReallyPlaying());
	}

	@Test
	public void pauseAndStopChangeStateAndBroadcast() {
		send(ACTION + "PLAY", 0, -1);
		play(3000);
		send(ACTION + "PAUSE", -1, -1);
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		assertEquals("[Paused]", states().toString());
		// After 3000 ms of play, the pause broadcast reports seek position 3000.
		assertEquals(3000, received.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));

		send(ACTION + "STOP", -1, -1);
		assertEquals("[Stopped]", states().toString());
		// Once stopped, the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void seekToLandsThePosition() {
		send(ACTION + "PLAY", 2, 4000);
		assertEquals(4000, service.getPosition());
		play(1000);
		// A start at 4000 ms plus 1000 ms of play gives 5000.
		assertEquals(5000, service.getPosition());
	}

	@Test
	public void completionGoesOnByTheRepeatMode() {
		// Rows are indexed by the mode's ordinal, each holding a start track and the track
		// expected 10500 ms later, just past a 10 s track's end. The first mode moves 0 to 1, the
		// second stays on 2 and the third wraps 2 to 0.
		int[][] cases = { { 0, 1 }, { 2, 2 }, { 2, 0 } };
		for (RepeatMode mode : RepeatMode.values()) {
			service.setRepeatMode(mode);
			int[] c = cases[mode.ordinal()];
			send(ACTION + "PLAY", c[0], -1);
			play(10500);
			assertEquals(mode.name(), c[1], service.getTrackIndex());
			assertTrue(mode.name(), service.isPlaying());
		}
		service.setRepeatMode(RepeatMode.OFF);
		// With OFF, finishing the last track stops playback instead of going on.
		send(ACTION + "PLAY", 2, -1);
		play(10500);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void aSourceThatFailsEndsInAnErrorBroadcast() {
		// Making track 1's source throw when it is set makes playback of that track fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/1.mp3"),
				new IOException("unreachable"));
		send(ACTION + "PLAY", 1, -1);

		Intent error = received.get(received.size() - 1);
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("Unable to play Track 1", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void aCachedItemPlaysFromItsFile() {
		String uri = playlist.getItemUri(1);
		String path = new File(app.getCacheDir(), "1.mp3").getPath();
		// Once the uri is marked cached with a file path, the player must be given that path
		// rather than the uri.
		cache.setPath(uri, path);
		cache.setCached(uri, true);
		ServiceHost.describeMedia(path, 10000);

		send(ACTION + "PLAY", 1, -1);
		assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
		assertTrue(service.isPlayingLocalFile());
	}

	@Test
	public void soundboardPlaysAUrlAndRestartsOnPlay() {
		SoundboardService soundboard = ServiceHost.service(SoundboardService.class);
		app.startService(new Intent("com.bridarix.maha.soundboard.action.URL",
				Uri.parse(playlist.getItemUri(0)), app, SoundboardService.class));
		ServiceHost.deliverStartedServices();
		play(2000);
		// After 2000 ms of play the soundboard position is 2000; PLAY then restarts it from 0.
		assertEquals(2000, soundboard.getPosition());

		app.startService(new Intent("com.bridarix.maha.soundboard.action.PLAY", null, app, SoundboardService.class));
		ServiceHost.deliverStartedServices();
		assertEquals(0, soundboard.getPosition());
		assertTrue(soundboard.isPlaying());
	}
}
