/*
 * Drives the podcast episode activity against a per-test HttpServer on a free loopback port,
 * together with the real audio and cache services. setUp puts three items pointing at that server
 * into the playlist manager's current playlist and describes their media. open fetches the
 * services from ServiceHost, starts the screen for one track index and waits until it has bound
 * both services. Tests then click buttons and menu items, each followed by deliverStartedServices,
 * and check the screen's texts and views against the services' state.
 */
package com.bridarix.maha;

import static com.bridarix.maha.ServiceHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;

/**
 * The episode screen opened as the list opens it (the playlist handed over through the playlist
 * manager, TRACK_INDEX in the intent), with the real audio and cache services and a local server
 * for the episodes: "/ep3.mp3" trickles for up to 5 s, the others answer at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast13942_EpisodeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** The path the server answers 404 for. */
	private volatile String gone;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Podcast13942_Episode> controller;
	private Podcast13942_Episode activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, which url reads back; a backlog of 0 leaves the queue size to
		// the system.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Several threads, so the slow episode does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// ep3 goes out as 500 writes of 1000 bytes, 10 ms apart (about 5 s), and its length of
			// 0 sends it chunked. The other paths get 1000 bytes in one write.
			boolean slow = exchange.getRequestURI().getPath().equals("/ep3.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A 404 still has its body written.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(gone) ? 404 : 200, slow ? 0 : 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 500 : 1); i++) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(slow ? 10 : 0);
				}
			}
			catch (Exception e) {
				// the download was cancelled
			}
		});
		server.start();
		Playlist playlist = new Playlist("Podcast13942/test", "Maha");
		for (int n = 1; n <= 3; n++) {
			AudioItem item = new AudioItem(url(n), "Episode " + n, "About " + n, TrackType.FILE);
			// The dates run from 2020-03-01 to 2020-03-03; the screen shows the second as "Mar 2,
			// 2020".
			item.pubDate = "2020-03-0" + n;
			item.duration = 60;
			playlist.items.add(item);
			ServiceHost.describeMedia(url(n), 60000);
		}
		// The playlist reaches the screen through the manager, the same way the list hands it
		// over.
		Podcast13942_PlaylistManager.setCurrentPlaylist(playlist);
		// The device has its storage mounted, as a phone has.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * localhost with the port the server actually bound.
	 */
	private String url(int n) {
		return "http://localhost:" + server.getAddress().getPort() + "/ep" + n + ".mp3";
	}

	private void open(int trackIndex) throws InterruptedException {
		cache = ServiceHost.service(AudioCacheService.class);
		audio = ServiceHost.service(AudioService.class);
		Intent intent = new Intent(app, Podcast13942_Episode.class).putExtra("TRACK_INDEX", trackIndex)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		controller = Robolectric.buildActivity(Podcast13942_Episode.class, intent).setup();
		activity = controller.get();
		// Both bindings finish asynchronously, so the test waits for the two flags.
		await(() -> activity.serviceBound && activity.cacheServiceBound);
		// The cache switches to the podcast's file.
		ServiceHost.deliverStartedServices();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ServiceHost.deliverStartedServices();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ServiceHost.deliverStartedServices();
	}

	@Test
	public void showsTheTrackOfTrackIndex() throws Exception {
		open(1);
		assertEquals("Episode 2", text(R.id.title_text));
		// Track index 1 shows as the second of three.
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals("Mar 2, 2020", text(R.id.date_text));
		assertEquals("About 2", text(R.id.description_text));
		// The action bar title is "Podcast", not the playlist's name Maha.
		assertEquals("Podcast", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void playStreamsTheSeekBarFollowsAndPausePauses() throws Exception {
		open(1);
		click(R.id.play);
		await(() -> audio.isPlaying());
		assertEquals(url(2), audio.getCurrentItem().getUri());
		assertTrue(audio.isStreaming());
		assertEquals("Playing", text(R.id.status_text));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The last tick was at most a second ago.
		assertTrue(seekBar.getProgress() >= 2000 && audio.getPosition() - seekBar.getProgress() < 1000);
		// The time text is the progress formatted by TimeFormat.
		assertEquals(TimeFormat.formatMillis(seekBar.getProgress()), text(R.id.time_current));
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void aDragWhileNotPlayingIsWhereTheNextPlayStarts() throws Exception {
		open(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag would call it. The 20000 ms is
		// stored in the cache for ep1, shown as "0:20", and the next play starts from there.
		seekBar.setProgress(20000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		assertEquals(20000, cache.getProgress(url(1)));
		assertEquals("0:20", text(R.id.time_current));
		click(R.id.play);
		await(() -> audio.isPlaying());
		assertEquals(20000, audio.getPosition());
	}

	@Test
	public void inDownloadModePlayDownloadsThenPlaysTheFile() throws Exception {
		// commit writes synchronously before open, so the screen reads DOWNLOAD when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(0);
		// The cached file's path is described so that playing the download has media.
		ServiceHost.describeMedia(cache.createFilePath(url(1)), 60000);
		click(R.id.play);
		await(() -> audio.isPlaying());
		assertTrue(cache.isCached(url(1)));
		assertTrue(audio.isPlayingLocalFile());
		assertEquals("Playing", text(R.id.status_text));
	}

	@Test
	public void downloadAndDeleteFromTheOptionsMenu() throws Exception {
		open(0);
		menu(R.id.download);
		await(() -> cache.isCached(url(1)));
		ServiceHost.idle();
		assertEquals("Downloaded", text(R.id.status_text));
		menu(R.id.delete);
		await(() -> !cache.isCached(url(1)) && "Deleted".equals(text(R.id.status_text)));
		// After 4.5 s the "Deleted" status is cleared to empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("", text(R.id.status_text));
	}

	@Test
	public void failedDownloadShowsTheServersAnswer() throws Exception {
		gone = "/ep2.mp3";
		open(1);
		menu(R.id.download);
		await(() -> cache.getStatus(url(2)) == CacheStatus.ERROR);
		ServiceHost.idle();
		// The status line puts "Error: " in front of the server's answer.
		assertEquals("Error: The server answered 404 Not Found", text(R.id.status_text));
	}

	@Test
	public void backFromTheRadioReadsDownloadedOnceTheCacheHasLoaded() throws Exception {
		open(0);
		menu(R.id.download);
		await(() -> cache.isCached(url(1)));
		ServiceHost.toTheRadioAndBack(controller);
		// The status is read only after the cache has loaded the podcast's file again.
		await(() -> "Podcast13942_cache.dat".equals(cache.loadedFile));
		ServiceHost.idle();
		assertEquals("Downloaded", text(R.id.status_text));
	}

	/**
	 * The service plays the radio's first station: the first episode is not what it plays.
	 */
	@Test
	public void radioPlaybackIsNotTheEpisodes() throws Exception {
		ServiceHost.service(AudioCacheService.class);
		audio = ServiceHost.service(AudioService.class);
		// The radio's stream is described so its first station can play.
		ServiceHost.describeMedia("http://localhost:8643/stream", 3600000);
		Radio116237 radio = Robolectric.buildActivity(Radio116237.class).setup().get();
		// The radio list has two stations.
		await(() -> radio.getListAdapter() != null && radio.getListAdapter().getCount() == 2);
		radio.getListView().performItemClick(null, 0, 0);
		await(() -> audio.isPlaying());
		open(0);
		// While the radio plays, the episode screen shows Play rather than Pause, and its Pause
		// leaves the radio playing.
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.pause);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void cancelDownloadFromTheOptionsMenu() throws Exception {
		// Track index 2 is ep3, the slow one, so it is still downloading when the cancel arrives.
		open(2);
		menu(R.id.download);
		await(() -> cache.getStatus(url(3)) == CacheStatus.DOWNLOADING);
		menu(R.id.cancel_download);
		await(() -> "Cancelled".equals(text(R.id.status_text)));
		assertTrue(!cache.isCached(url(3)));
	}

	@Test
	public void trackChangedLoadsTheNewTrackAndRecreatingKeepsIt() throws Exception {
		open(1);
		// A TRACK_CHANGED broadcast with index 2 moves the screen to Episode 3.
		app.sendBroadcast(new Intent("com.bridarix.maha.broadcast.TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.bridarix.maha.extra.TRACK_INDEX", 2));
		ServiceHost.idle();
		assertEquals("Episode 3", text(R.id.title_text));
		// After recreate the screen keeps index 2 rather than the intent's 1.
		activity = controller.recreate().get();
		await(() -> activity.serviceBound);
		assertEquals("Episode 3", text(R.id.title_text));
		assertEquals(2, activity.currentTrackIndex);
	}
}
