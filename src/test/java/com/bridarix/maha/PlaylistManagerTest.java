/*
 * Runs the two playlist manager services through their intents against a local RSS feed and checks
 * the broadcasts they send back. setUp starts a server for /feed.xml whose status and timing are
 * set by feedStatus and hold. It also registers one receiver that turns every manager broadcast
 * into a short string in received. Each test starts a service with run, reads and clears what
 * arrived with takeReceived, and checks the current playlist or the status the manager stored. The
 * two latches let the cancel test send CANCEL only once the fetch has reached the server.
 */
package com.bridarix.maha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action prefixes: intents go to prefix + "action." + name and broadcasts come back as prefix
	 * + "broadcast." + name. Both managers share the EXTRA prefix and the file name FILE.
	 */
	private static final String PODCAST = "com.bridarix.maha.Podcast13942.PlaylistManager.";
	private static final String RADIO = "com.bridarix.maha.Radio116237.PlaylistManager.";
	private static final String EXTRA = "com.bridarix.maha.PlaylistManager.extra.";
	private static final String FILE = "Podcast13942_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	/**
	 * The server counts this down as soon as a feed request arrives, before any hold, so the
	 * cancel test knows the fetch is under way.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Frees a held response; tearDown counts it down so a handler is not left waiting out its full
	 * 10 s after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * When true, the server waits on release for up to 10 s before answering.
	 */
	private volatile boolean hold;
	/**
	 * Status sent with the feed; the body is written whatever the status is, so a 500 still
	 * carries a well-formed feed.
	 */
	private volatile int feedStatus = 200;
	private LocalServer server;

	/**
	 * One feed item for episode n, with n kept to a single digit so the date reads "Mon, 02 Jan
	 * 2024" for n = 2. The duration is n * 60, which gives 120 for that same item.
	 */
	private static String item(int n) {
		return "<item><title>Episode " + n + "</title><description>About " + n + "</description>"
				+ "<pubDate>Mon, 0" + n + " Jan 2024 08:00:00 +0000</pubDate>"
				+ "<enclosure url=\"http://localhost:8642/audio/ep" + n + ".wav\" length=\"1\" type=\"audio/wav\"/>"
				+ "<itunes:duration>" + (n * 60) + "</itunes:duration><itunes:author>Host " + n + "</itunes:author>"
				+ "<itunes:subtitle>Sub " + n + "</itunes:subtitle></item>";
	}

	@Before
	public void setUp() throws IOException {
		// The track arrays name the podcast host at localhost:8642; its requests go to this server.
		server = new LocalServer("/feed.xml", exchange -> {
			requested.countDown();
			try {
				if (hold) {
					release.await(10, SECONDS);
				}
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the handler thread after the wait is cut short.
				Thread.currentThread().interrupt();
			}
			// Four items, one of them with no enclosure; the tests expect three tracks, so the
			// manager is expected to leave that one out.
			byte[] body = ("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
					+ "<channel><title>Maha</title><itunes:author>Maha</itunes:author>" + item(1) + item(2)
					+ "<item><title>No audio</title></item>" + item(3) + "</channel></rss>").getBytes(UTF_8);
			exchange.sendResponseHeaders(feedStatus, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// One filter covers both managers' five broadcast names, so the radio test reads its
		// broadcasts from the same list.
		IntentFilter filter = new IntentFilter();
		for (String prefix : new String[] {PODCAST, RADIO}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the part of the action after its last dot, plus the STATUS extra when
				// there is one: a not-loaded broadcast with status STALE becomes
				// "PLAYLIST_NOT_LOADED STALE".
				String status = intent.getStringExtra(EXTRA + "STATUS");
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ (status != null ? " " + status : ""));
			}
		}, filter);
		// Expanding fills the current playlist, and the first test checks that it keeps this id
		// and name.
		Podcast13942_PlaylistManager.setCurrentPlaylist(new Playlist("Podcast13942/list", "Podcast"));
	}

	@After
	public void tearDown() {
		// Lets a held handler finish before the server closes.
		release.countDown();
		server.close();
	}

	/**
	 * Any prefix other than PODCAST targets the radio manager.
	 */
	private Intent intent(String prefix, String action) {
		return new Intent(prefix + "action." + action, null, app,
				PODCAST.equals(prefix) ? Podcast13942_PlaylistManager.class : Radio116237_PlaylistManager.class);
	}

	/**
	 * Both managers are given the Podcast13942 arrays and the same file name, so the radio test
	 * loads what its own expand saved to FILE.
	 */
	private Intent expand(String prefix) {
		return intent(prefix, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast13942_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast13942_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast13942_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast13942_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent load(String prefix, long maxAge) {
		return intent(prefix, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * startService only queues the intent; ServiceHost.deliverStartedServices follows so that the
	 * assertions after run see the manager's broadcasts.
	 */
	private void run(Intent intent) {
		app.startService(intent);
		ServiceHost.deliverStartedServices();
	}

	/**
	 * Copies, then clears, so each check sees only what arrived since the previous take.
	 */
	private List<String> takeReceived() {
		List<String> result = new ArrayList<String>(received);
		received.clear();
		return result;
	}

	@Test
	public void expandSavesTheFeedsEpisodesAndLoadsThemUntilStale() throws Exception {
		run(expand(PODCAST));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeReceived());
		assertEquals(PlaylistStatus.SAVED, Podcast13942_PlaylistManager.getStoredStatus(app));
		Playlist expanded = Podcast13942_PlaylistManager.getCurrentPlaylist();
		assertEquals("Podcast13942/list", expanded.getId());
		assertEquals("Podcast", expanded.getName());
		assertEquals(3, expanded.getSize());

		// Clearing the current playlist makes the load rebuild it from the saved file instead of
		// reusing the expanded one.
		Podcast13942_PlaylistManager.setCurrentPlaylist(null);
		// A maximum age of a day (86400000 ms) keeps the file that was just saved fresh.
		run(load(PODCAST, 86400000L));
		assertEquals(List.of("PLAYLIST_LOADED"), takeReceived());
		Playlist loaded = Podcast13942_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		// Index 1 is the second track, Episode 2, whose duration item(2) set to 120.
		AudioItem episode = loaded.getItem(1);
		assertEquals("http://localhost:8642/audio/ep2.wav", episode.getUri());
		assertEquals("Episode 2|About 2|Mon, 02 Jan 2024 08:00:00 +0000|120|Host 2|Sub 2|FILE",
				episode.getTitle() + "|" + episode.getDescription() + "|" + episode.getPubDate() + "|"
				+ episode.getDuration() + "|" + episode.getAuthor() + "|" + episode.getSubtitle() + "|" + episode.getType());

		// After 20 ms the file is older than the 1 ms maximum age below, so the same load is
		// refused as STALE.
		Thread.sleep(20);
		run(load(PODCAST, 1L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), takeReceived());
	}

	@Test
	public void loadWithoutFileIsNotFound() {
		// Nothing has been saved yet, so there is no file to read.
		run(load(PODCAST, 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), takeReceived());
	}

	@Test
	public void loadOfBrokenFileIsAnError() throws IOException {
		// A current timestamp lets the age check pass, followed by a playlist cut off inside its
		// items array, so only the parse can fail.
		try (FileWriter writer = new FileWriter(app.getFileStreamPath(FILE))) {
			writer.write("{\"timestamp\": " + System.currentTimeMillis() + "}\n{\"id\": \"x\", \"items\": [");
		}
		run(load(PODCAST, 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), takeReceived());
	}

	@Test
	public void feedThatFailsIsAnExpandingError() {
		// The feed answers 500, so expanding fails and nothing is written to FILE.
		feedStatus = 500;
		run(expand(PODCAST));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), takeReceived());
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelDuringExpandStopsTheFetch() throws Exception {
		// Holding the feed keeps the fetch open long enough for CANCEL to reach it.
		hold = true;
		Intent expand = expand(PODCAST);
		Podcast13942_PlaylistManager manager = Robolectric
				.buildIntentService(Podcast13942_PlaylistManager.class, expand).create().get();
		// onHandleIntent blocks on the held fetch, so it runs on its own thread while the test
		// thread sends CANCEL.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand));
		worker.start();
		assertTrue(requested.await(5, SECONDS));
		// CANCEL goes straight to onStartCommand while the expand is still inside onHandleIntent.
		// The worker must end within 5 s, under the 10 s hold, so its end comes from the cancel
		// and not from the server's timeout.
		manager.onStartCommand(intent(PODCAST, "CANCEL"), 0, 2);
		worker.join(5000);
		assertFalse(worker.isAlive());
		// Runs what is queued so the ERROR broadcast reaches received.
		ServiceHost.idle();
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), takeReceived());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast13942_PlaylistManager.getStoredStatus(app));
	}

	@Test
	public void radioManagerExpandsSavesAndLoads() {
		// The radio manager keeps its own current playlist; it is set here and cleared before the
		// load so that the load rebuilds it.
		Radio116237_PlaylistManager.setCurrentPlaylist(new Playlist("Radio116237/list", "Radio"));
		run(expand(RADIO));
		Radio116237_PlaylistManager.setCurrentPlaylist(null);
		run(load(RADIO, 86400000L));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), takeReceived());
		assertEquals(3, Radio116237_PlaylistManager.getCurrentPlaylist().getSize());
		assertEquals(PlaylistStatus.FRESH, Radio116237_PlaylistManager.readStatus(app));
	}
}
