/*
 * Robolectric tests that run the radio activity against real AudioService and AudioCacheService
 * instances taken from ServiceHost, with a local HTTP server answering the stations' stats page.
 * Each test starts from setUp, which starts the server, describes both stream URLs to the player,
 * creates the services and waits until the list shows two stations. Tests click stations, deliver
 * the intents those clicks start, and wait on service or view state. To check the time display and
 * its blinking, they move the main looper's clock forward. The stats field is shared with the
 * server handler, and one test changes it before clicking.
 */
package com.bridarix.maha;

import static com.bridarix.maha.ServiceHost.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.time.Duration;

/**
 * The radio screen as the app joins it: its stations from the station arrays through its playlist
 * manager, the real audio and cache services through ServiceHost, and the stations' stats page
 * from a local server (the arrays name localhost:8643; a proxy sends those requests here).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio116237Test {

	private static final String STATION = "http://localhost:8643/stream";

	/**
	 * Read by the server handler on its own thread, hence volatile; the track-info test expects 3
	 * listeners, 5 peak, 32 max, 4 unique and the song "Noon Tone" from these values.
	 */
	private volatile String stats = "3,1,5,32,4,64,Noon Tone";
	private LocalServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Radio116237> controller;
	private Radio116237 activity;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer("/7.html", exchange -> {
			byte[] body = ("<html><body>" + stats + "</body></html>").getBytes(UTF_8);
			// When stats is null the body still holds the text "null", but the 404 status marks
			// the page as unreadable.
			exchange.sendResponseHeaders(stats != null ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		ServiceHost.describeMedia(STATION, 3600000);
		ServiceHost.describeMedia(STATION + "2", 3600000);
		// The cache service is created before the audio service because AudioService binds
		// AudioCacheService in its onCreate.
		cache = ServiceHost.service(AudioCacheService.class);
		audio = ServiceHost.service(AudioService.class);
		controller = Robolectric.buildActivity(Radio116237.class).setup();
		activity = controller.get();
		// await keeps delivering started services and idling the main looper until both stations
		// are listed, which the tests that read rows depend on.
		await(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == 2);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void clickStation(int position) {
		activity.getListView().performItemClick(null, position, position);
		// A click may start a service; delivering the intents here runs them at once, so the
		// following awaits can see the new state.
		ServiceHost.deliverStartedServices();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void advance(int millis) {
		// Runs the main-thread tasks that fall due within the given time; 3500 ms of play shows as
		// "0:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View trackInfo() throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.track_info);
		await(() -> activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void listsTheStationsUnderItsSectionTitle() {
		View row = activity.getListAdapter().getView(1, null, activity.getListView());
		assertEquals("Maha Radio Two", text(row, R.id.title));
		assertEquals("Radio", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void clickPlaysTheStationAsALiveStreamAndTheTimeAdvances() throws Exception {
		clickStation(0);
		await(() -> audio.isPlaying());
		assertEquals(STATION, audio.getCurrentItem().getUri());
		assertTrue(audio.getCurrentItem().getType().isLiveStream() && audio.isStreaming());
		advance(3500);
		assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void pauseMakesTheTimeBlink() throws Exception {
		clickStation(0);
		await(() -> audio.isPlaying());
		// A second click on the same, already playing station pauses it.
		clickStation(0);
		assertTrue(audio.isPaused());
		assertEquals(View.INVISIBLE, activity.timeCurrentView.getVisibility());
		advance(1000);
		assertEquals(View.VISIBLE, activity.timeCurrentView.getVisibility());
	}

	/**
	 * A new screen finds the service paused on its stations: it takes the service's playlist and
	 * the time blinks.
	 */
	@Test
	public void newScreenAdoptsTheServicesPausedStationsAndBlinks() throws Exception {
		clickStation(1);
		await(() -> audio.isPlaying());
		clickStation(1);
		controller.pause().stop().destroy();
		activity = Robolectric.buildActivity(Radio116237.class).setup().get();
		// The new screen must hold the very same playlist object as the service, compared with ==.
		await(() -> activity.playlist == audio.getPlaylist());
		assertEquals(View.INVISIBLE, activity.timeCurrentView.getVisibility());
		advance(1000);
		assertEquals(View.VISIBLE, activity.timeCurrentView.getVisibility());
	}

	@Test
	public void trackInfoShowsTheSongTitleAndTheListenerCounts() throws Exception {
		clickStation(0);
		View info = trackInfo();
		assertEquals("Maha Radio One\n\nNoon Tone", text(info, R.id.title_text));
		String shoutcast = text(info, R.id.shoutcast_text);
		assertTrue(shoutcast, shoutcast.contains("Listeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32"));
	}

	@Test
	public void stationWhoseStatsCannotBeReadShowsOnlyItsTitle() throws Exception {
		// Set before the click so the stats request made for this station receives the 404.
		stats = null;
		clickStation(1);
		View info = trackInfo();
		assertEquals("Maha Radio Two", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void connectingSwitchesTheCacheToTheRadioFile() throws Exception {
		// No station is clicked: the cache file is chosen only because the screen connected to the
		// services.
		await(() -> "Radio116237_cache.dat".equals(cache.loadedFile));
	}
}
