/*
 * Each test drives AudioCacheService through started intents or direct calls. It then pumps the
 * main looper until a recorded broadcast or a cache status shows the outcome. setUp starts a fresh
 * HTTP server on a free port for every test and has the service's broadcasts collected into
 * received. The last and received helpers filter that list by action name. The server counts its
 * requests, so a test can prove that a cached answer never reached it; tearDown stops the server
 * after each test.
 */
package com.bridarix.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through AudioCacheService's own intents and calls, with the real downloader,
 * saver and loader, against a local HTTP server: "/x.html" answers HTML, "/slow.mp3" trickles
 * audio for up to 5 s, anything else is 1000 bytes of audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * A broadcast's action is this prefix plus a name such as DOWNLOADED; last and received match
	 * on the full string.
	 */
	private static final String PREFIX = "com.bridarix.maha.AudioCache.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * The server's handler threads increment this while the test thread reads it, hence an atomic
	 * counter.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; url reads the chosen one back from the
		// server's address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		// A thread pool lets the slow response keep running without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// Only paths ending in .html are labelled HTML, and the HTML test expects the error
			// message to name that type.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			byte[] body = new byte[1000];
			boolean slow = path.startsWith("/slow");
			// A length of 0 makes the slow answer chunked, with no length sent up front. The slow
			// path writes 1000 bytes 500 times, 10 ms apart, for about 5 s in all. Every other
			// path sends exactly 1000 bytes.
			exchange.sendResponseHeaders(200, slow ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 500 : 1); i++) {
					out.write(body);
					out.flush();
					Thread.sleep(slow ? 10 : 0);
				}
			}
			catch (Exception e) {
				// the client went away
			}
		});
		server.start();

		service = ServiceHost.service(AudioCacheService.class);
		// The helpers below read received as the broadcasts sent under PREFIX with these names, in
		// arrival order.
		ServiceHost.record(received, PREFIX, "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Autoplay is always set, so a test can check that the DOWNLOADED broadcast carries it back.
	 */
	private void start(String action, String uri) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(action)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
				.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		ServiceHost.deliverStartedServices();
	}

	/**
	 * Runs the main looper until the condition holds, for at most 5 s.
	 */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Each pass idles the main looper, so posted broadcasts and status changes get delivered.
		// The 10 ms sleep gives the server and download threads time to run. A condition still
		// false after 5000 ms fails the test.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ServiceHost.idle();
		}
	}

	/**
	 * The most recent broadcast with that action, or null if none came.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			if ((PREFIX + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * The named string extra of every broadcast with that action, oldest first.
	 */
	private List<String> received(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : received) {
			if ((PREFIX + action).equals(intent.getAction())) {
				values.add(intent.getStringExtra(extra));
			}
		}
		return values;
	}

	/**
	 * This waits for any DOWNLOADED broadcast, so it only works from a state where none has been
	 * received yet.
	 */
	private String download(String path) throws InterruptedException {
		String uri = url(path);
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		await(() -> last("DOWNLOADED") != null);
		return uri;
	}

	@Test
	public void downloadGoesQueuedDownloadingDownloadedAndTellsTheScreensToPlay() throws Exception {
		String uri = download("/a.mp3");

		// The status broadcasts must come in exactly this order, with no repeats.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS));
		Intent downloaded = last("DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		assertTrue(service.isCached(uri));
		// The cached file holds exactly the server's 1000 bytes.
		assertEquals(1000, new File(service.getFilePath(uri)).length());
	}

	@Test
	public void cachedFileIsAnsweredWithoutTheServer() throws Exception {
		String uri = download("/a.mp3");

		// A second download of the same uri must be answered from the cache; requests staying at 1
		// shows the server was not asked again.
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		ServiceHost.idle();

		Intent answer = last("ALREADY_IN_CACHE");
		assertEquals(service.getFilePath(uri), answer.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(1, requests.get());
	}

	@Test
	public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
		String uri = url("/login.html");
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		await(() -> last("ERROR") != null);

		// The error must name the content type the server sent.
		assertTrue(last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(uri, last("ERROR").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(CacheStatus.ERROR, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		// No partial file may be left after a refused answer.
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelDuringDownloadEndsCancelled() throws Exception {
		String uri = url("/slow.mp3");
		start(AudioCacheService.ACTION_DOWNLOAD, uri);
		// Cancelling only once DOWNLOADING is reported makes the cancel hit a transfer in
		// progress; the slow path keeps it running for about 5 s.
		await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);

		service.cancelDownload(uri);
		ServiceHost.deliverStartedServices();
		await(() -> service.getStatus(uri) == CacheStatus.CANCELLED);

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesFileAndSendsDeleted() throws Exception {
		String uri = download("/a.mp3");
		String path = service.getFilePath(uri);

		start(AudioCacheService.ACTION_DELETE, uri);
		await(() -> last("DELETED") != null);

		assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// After deletion the uri's status is back to READY.
		assertEquals(CacheStatus.READY, service.getStatus(uri));
	}

	@Test
	public void switchCacheFileSavesTheLoadedFileThenLoadsTheOther() {
		service.switchCacheFile("a.dat");
		ServiceHost.deliverStartedServices();
		service.setProgress("u", 1234);
		service.setCached("u", true);

		service.switchCacheFile("b.dat");
		ServiceHost.deliverStartedServices();

		// The first switch has nothing loaded to save, so only a.dat is saved, by the second
		// switch, which then loads b.dat.
		assertEquals(Arrays.asList("a.dat"), received("SAVED", AudioCacheService.EXTRA_FILENAME));
		assertEquals(Arrays.asList("a.dat", "b.dat"), received("LOADED", AudioCacheService.EXTRA_FILENAME));
		// b.dat starts without u, so the entries belong to the file that was loaded when they were
		// set.
		assertFalse(service.contains("u"));

		service.switchCacheFile("a.dat");
		ServiceHost.deliverStartedServices();

		// Switching back to a.dat brings back the progress and cached flag that were set while it
		// was loaded.
		assertEquals(1234, service.getProgress("u"));
		assertTrue(service.isCached("u"));
	}
}
