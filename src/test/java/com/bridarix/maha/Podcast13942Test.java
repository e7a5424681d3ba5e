/*
 * Drives the podcast list activity end to end. LocalServer answers /feed.xml with an RSS feed of
 * `episodes` items, answers every other path with 1000 bytes of audio, and answers 404 for the
 * path in gone. start fetches the cache and audio services from ServiceHost, sets up the activity
 * and waits until the list has one row per episode. Tests then pick context menu groups with
 * choose, click views, and check the services, the rows' status text and markers, toasts and
 * started activities. ServiceHost.deliverStartedServices after each action hands on the queued
 * service intents, and await waits for work finished on other threads.
 */
package com.bridarix.maha;

import static com.bridarix.maha.ServiceHost.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The podcast list screen as the app joins it: its feed from a local server standing in for the
 * podcast host (the track arrays name localhost:8642; a proxy sends those requests here), the
 * real audio and cache services bound through ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast13942Test {

	/**
	 * Prefix of the episode URLs in the feed; ep1.mp3 to ep3.mp3 are the ones the tests use.
	 */
	private static final String EP = "http://localhost:8642/audio/ep";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted only after the feed's body is written, so the refresh test counts whole answers.
	 */
	private final AtomicInteger feedRequests = new AtomicInteger();
	/**
	 * Read by the server threads and by loaded, so raising it changes both the next feed and the
	 * row count awaited.
	 */
	private volatile int episodes = 2;
	/** The path the server answers 404 for. */
	private volatile String gone;
	private LocalServer server;
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Podcast13942> list;
	private Podcast13942 activity;

	@Before
	public void setUp() throws IOException {
		// The cached thread pool lets the server answer the feed and several downloads at once.
		server = new LocalServer("/", exchange -> {
			boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
			StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Maha</title>");
			// Having feed in the loop condition leaves items out of answers to non-feed paths.
			for (int n = 1; feed && n <= episodes; n++) {
				rss.append("<item><title>Episode " + n + "</title><description>About " + n + "</description>"
						+ "<enclosure url=\"" + EP + n + ".mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>");
			}
			byte[] body = feed ? rss.append("</channel></rss>").toString().getBytes(UTF_8) : new byte[1000];
			exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
			// A 404 still sends the 1000-byte body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals(gone) ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			if (feed) {
				feedRequests.incrementAndGet();
			}
		}, Executors.newCachedThreadPool());
		// Describes the three episode URLs the feed can list, the third for the refresh test that
		// raises episodes to 3.
		for (int n = 1; n <= 3; n++) {
			ServiceHost.describeMedia(EP + n + ".mp3", 10000);
		}
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * cache and audio keep the service objects so tests can check their state directly.
	 */
	private void start() throws InterruptedException {
		cache = ServiceHost.service(AudioCacheService.class);
		audio = ServiceHost.service(AudioService.class);
		list = Robolectric.buildActivity(Podcast13942.class).setup();
		activity = list.get();
		await(this::loaded);
	}

	/**
	 * Compares with episodes as it is now, so after a raise it holds only once the refreshed list
	 * is in.
	 */
	private boolean loaded() {
		return activity.getListAdapter() != null && activity.getListAdapter().getCount() == episodes;
	}

	/**
	 * Opens the row's context menu and chooses the item of the group.
	 */
	private void choose(int position, int group) {
		// Builds the row's context menu as the list would, with position also used as the row id.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		ListView list = activity.getListView();
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
		MenuItem chosen = null;
		// Keeps the last item whose group matches; if none matches, chosen stays null and the
		// assertion fails with the group in its message.
		for (int i = 0; i < menu.size(); i++) {
			chosen = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : chosen;
		}
		assertNotNull("no item of group " + group, chosen);
		assertTrue(activity.onContextItemSelected(chosen));
		// Passes on the intents the chosen item sent to the services.
		ServiceHost.deliverStartedServices();
	}

	/**
	 * Builds a new row each time, with no view to reuse, so it shows the state at the moment of
	 * the call.
	 */
	private View row(int position, int id) {
		return activity.getListAdapter().getView(position, null, activity.getListView()).findViewById(id);
	}

	private int marker(int position) {
		// Reads the drawable without checking visibility, unlike the adapter test.
		return shadowOf(((ImageView) row(position, R.id.play_marker)).getDrawable()).getCreatedFromResId();
	}

	private String status(int position) {
		return ((TextView) row(position, R.id.status)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ServiceHost.deliverStartedServices();
	}

	/**
	 * Returns the activity the menu item started, or null if none was started.
	 */
	private Intent menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void listShowsTheFeedsEpisodes() throws Exception {
		start();
		assertEquals("Episode 1", ((TextView) row(0, R.id.title)).getText().toString());
		assertEquals("Episode 2", ((TextView) row(1, R.id.title)).getText().toString());
	}

	@Test
	public void rowClickOpensTheEpisodeScreenWithItsTrackIndex() throws Exception {
		start();
		// Clicks the second row; its index reaches the episode screen as TRACK_INDEX 1.
		activity.getListView().performItemClick(null, 1, 1);
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast13942_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void downloadCachesTheFileAndTheRowShowsIt() throws Exception {
		start();
		choose(0, 12);
		// The download runs off the main thread, so the test waits for the cache before checking
		// the file.
		await(() -> cache.isCached(EP + "1.mp3"));
		assertTrue(new File(cache.getFilePath(EP + "1.mp3")).exists());
		assertEquals("Downloaded", status(0));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		start();
		// The cached file of ep2 is described too, so playback can start from it once it is
		// downloaded.
		ServiceHost.describeMedia(cache.createFilePath(EP + "2.mp3"), 10000);
		choose(1, 11);
		await(() -> audio.isPlaying());
		assertEquals(EP + "2.mp3", audio.getCurrentItem().getUri());
		assertTrue(audio.isPlayingLocalFile());
	}

	@Test
	public void playPauseStopAndRewindActOnTheServiceAndTheRow() throws Exception {
		start();
		choose(0, 14);
		await(() -> audio.isPlaying());
		assertEquals(R.drawable.indicator_playing, marker(0));
		// Lets two seconds of playback pass before pausing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(R.drawable.indicator_paused, marker(0));
		// After this choice the service's position is back at 0.
		choose(0, 18);
		assertEquals(0, audio.getPosition());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.stop);
		// Once stopped, the row keeps the current-track marker instead of hiding it.
		assertEquals(R.drawable.indicator_current_track, marker(0));
		assertTrue(audio.isStopped());
	}

	@Test
	public void failedDownloadToastsTheServersAnswer() throws Exception {
		// ep2's audio answers 404, and the toast quotes that status line.
		gone = "/audio/ep2.mp3";
		start();
		choose(1, 12);
		await(() -> cache.getStatus(EP + "2.mp3") == CacheStatus.ERROR);
		// Runs the main looper so the toast posted for the error is shown before it is read.
		ServiceHost.idle();
		assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * List, its episode, the radio from the episode's sections menu, Back, Back: each screen
	 * switches the cache to its own file, so the list's download survives the radio's map.
	 */
	@Test
	public void downloadSurvivesTheEpisodeAndTheRadio() throws Exception {
		start();
		choose(1, 12);
		await(() -> cache.isCached(EP + "2.mp3"));
		activity.getListView().performItemClick(null, 1, 1);
		// The list pauses before the episode screen is set up and stops after it, in the order
		// Android takes when one activity opens another.
		list.pause();
		ActivityController<Podcast13942_Episode> episode = Robolectric
				.buildActivity(Podcast13942_Episode.class, shadowOf(activity).getNextStartedActivity()).setup();
		list.stop();
		ServiceHost.deliverStartedServices();
		ServiceHost.toTheRadioAndBack(episode);
		episode.pause();
		// Back to the list: the episode pauses, the list restarts and resumes, and then the
		// episode is stopped and destroyed.
		list.restart().resume();
		episode.stop().destroy();
		ServiceHost.deliverStartedServices();
		// The cache ends on the list's file with ep2 still in it, and the row reads that.
		assertEquals("Podcast13942_cache.dat", cache.loadedFile);
		assertTrue(cache.isCached(EP + "2.mp3"));
		assertEquals("Downloaded", status(1));
	}

	@Test
	public void theListsTimeFollowsAPlayingEpisode() throws Exception {
		start();
		choose(0, 14);
		await(() -> audio.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The last tick was at most a second ago.
		String time = ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
		assertTrue(time, time.equals("0:02") || time.equals("0:03"));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		start();
		choose(0, 12);
		await(() -> cache.isCached(EP + "1.mp3"));
		File file = new File(cache.getFilePath(EP + "1.mp3"));
		// The same row's delete choice; the test waits until both the file and the cache entry are
		// gone.
		choose(0, 19);
		await(() -> !file.exists() && !cache.isCached(EP + "1.mp3"));
		// Runs the main looper so the toast shows.
		ServiceHost.idle();
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheItemsTitleAndTags() throws Exception {
		start();
		// Metadata is keyed by the episode's URL. No album is given, so the album line is hidden,
		// while the description comes from the feed item.
		DataSource source = DataSource.toDataSource(EP + "2.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Noon tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maha");
		choose(1, 6);
		// The dialog is up once showingTrackInfo is set.
		await(() -> activity.showingTrackInfo);
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Noon tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Maha", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("About 2", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void refreshExpandsTheFeedAgain() throws Exception {
		start();
		// Snapshot taken before the refresh; one more feed request and three rows follow.
		int requests = feedRequests.get();
		episodes = 3;
		shadowOf(activity).clickMenuItem(R.id.refresh);
		await(this::loaded);
		assertEquals(requests + 1, feedRequests.get());
	}

	@Test
	public void repeatAllReachesTheServiceThePlaylistAndThePreference() throws Exception {
		start();
		// The mode lands in the playlist, in the preference file named for SoundBoardActivity
		// under REPEAT_MODE as the enum's name, and in the service, which the next steps check.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.repeatMode);
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.bridarix.maha.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));
		// Past the last track the service goes round to the first.
		choose(1, 14);
		// The second and last track is playing, so next wraps round to ep1.
		await(() -> audio.isPlaying());
		click(R.id.next);
		await(() -> audio.isPlaying());
		assertEquals(EP + "1.mp3", audio.getCurrentItem().getUri());
	}

	@Test
	public void repeatBoxGoesFromOffToOneTrackToAllTracksAndBack() throws Exception {
		start();
		// Each click moves one step, from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the
		// return to OFF is toasted.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ONE_TRACK, activity.playlist.repeatMode);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.repeatMode);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, activity.playlist.repeatMode);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The screen turns while the info of an asset track loads: Android brings the progress dialog
	 * back (Robolectric's showDialog stands in for that) before the playlist is loaded again.
	 */
	@Test
	public void turningWhileAnAssetsInfoLoadsReportsIt() throws Exception {
		start();
		// A bare menu item in group 6, with no menu info, sent straight to the activity.
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// The pending item is an asset track, not a URL.
		activity.pendingInfoItem = new AudioItem("talk.mp3", "Talk", null, TrackType.ASSET);
		Bundle state = new Bundle();
		// Saves the state, then tears the activity down as turning the screen does.
		list.saveInstanceState(state).pause().stop().destroy();
		// The new activity is created from the saved bundle and started, but not resumed.
		activity = Robolectric.buildActivity(Podcast13942.class).create(state).start().get();
		activity.showDialog(3);
		ServiceHost.idle();
		// The toast names the pending item's title.
		assertEquals("Unable to get the track info of Talk", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commonMenuStartsTheRadioScreen() throws Exception {
		start();
		// Compared by class name string.
		assertEquals("com.bridarix.maha.Radio116237", menu(R.id.activity_000_radio).getComponent().getClassName());
	}

	@Test
	public void preferencesOpens() throws Exception {
		start();
		assertEquals(PodcastPreferences.class.getName(), menu(R.id.preferences).getComponent().getClassName());
	}

	/**
	 * With the cache service unbound, Download and Delete go out as intents to it.
	 */
	@Test
	public void unboundCacheGetsDownloadAndDeleteIntents() throws Exception {
		// Binding to the cache service fails, so only the audio service is fetched before the
		// activity is set up.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		ServiceHost.service(AudioService.class);
		activity = Robolectric.buildActivity(Podcast13942.class).setup().get();
		await(this::loaded);
		// Group 12 is sent without menu info while the cache is unbound; the service is fetched
		// only afterwards, and the test waits for the file it caches.
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(12);
		activity.onContextItemSelected(item);
		cache = ServiceHost.service(AudioCacheService.class);
		await(() -> cache.isCached(EP + "1.mp3"));
		File file = new File(cache.getFilePath(EP + "1.mp3"));
		// The same item, now in group 19, removes that file.
		item.setGroupId(19);
		activity.onContextItemSelected(item);
		await(() -> !file.exists());
	}
}
