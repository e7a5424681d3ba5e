/*
 * onStartCommand runs on the main thread and, holding the downloads lock, either sets the cancel
 * flag of a running uri or registers a new flag and starts a worker that runs download and then
 * removes its entry. The map and lastStartId are the only state the main thread and the workers
 * share, so every read and write of them, and each stopWhenIdle call, holds that lock. download
 * checks the HTTP status and the media type before writing a byte, copies the body in 8 KB reads
 * while the flag is clear, and picks its last broadcast from the flag first, then the error.
 */
package com.bridarix.maha;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one worker thread per uri, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI. The CANCEL action stops the
 * download of its FROM_URI; a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends Service {

	public static final String ACTION_CANCEL = "com.bridarix.maha.FileDownloader.action.CANCEL";
	public static final String EXTRA_ACCEPT_HEADER = "com.bridarix.maha.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bridarix.maha.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.bridarix.maha.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.bridarix.maha.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.bridarix.maha.extra.ERROR_MESSAGE";

	/**
	 * The cancel flag of each uri being downloaded. A second request for a uri in here is ignored.
	 */
	private final Map<String, AtomicBoolean> downloads = new HashMap<String, AtomicBoolean>();
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound; returning null lets no client bind.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		synchronized (downloads) {
			// Recorded on every start, cancels included, so stopSelf(lastStartId) does nothing
			// when a newer start has come in since, keeping the service alive for it.
			lastStartId = startId;
			if (ACTION_CANCEL.equals(intent.getAction())) {
				if (downloads.containsKey(uri)) {
					// A cancel for a uri that is not running is dropped; a running worker sees the
					// flag at its next read.
					downloads.get(uri).set(true);
				}
			}
			else if (uri != null && !downloads.containsKey(uri)) {
				// The same flag object sits in the map and in the worker, so a later CANCEL
				// reaches this worker by setting it.
				final AtomicBoolean cancelled = new AtomicBoolean();
				downloads.put(uri, cancelled);
				new Thread(new Runnable() {
					@Override
					public void run() {
						download(intent, cancelled);
						synchronized (downloads) {
							// Removed only after download has sent its last broadcast, so a later
							// request for the same uri starts a new download.
							downloads.remove(uri);
							stopWhenIdle();
						}
					}
				}, "FileDownloader").start();
			}
			// Also stops the service after a cancel, a duplicate or a request without a uri when
			// no download runs.
			stopWhenIdle();
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Stops the service once no download runs, unless a later start has come in. Called holding
	 * the downloads lock.
	 */
	private void stopWhenIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	private void download(Intent intent, AtomicBoolean cancelled) {
		String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Parameters are cut off: "Audio/MPEG; charset=x" gives "audio/mpeg", the form the
			// unacceptable list is matched against; no content type gives "".
			String mediaType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code != HttpURLConnection.HTTP_OK) {
				error = getString(R.string.error_http_status, code, connection.getResponseMessage());
			}
			else if (unacceptable != null && unacceptable.contains(mediaType)) {
				error = getString(R.string.error_unacceptable_content_type, mediaType);
			}
			else {
				sendBroadcast(result(intent, "DOWNLOADING"));
				// An unknown length (-1) becomes 0, so bytes == total never holds and progress
				// broadcasts then carry a total of 0.
				long total = Math.max(connection.getContentLength(), 0);
				long bytes = 0;
				long lastProgress = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end; a cancel ends the loop only after the chunk
					// already read is written.
					for (int count = in.read(buffer); count > 0 && !cancelled.get(); count = in.read(buffer)) {
						out.write(buffer, 0, count);
						bytes += count;
						// At most four progress broadcasts a second
						if (System.currentTimeMillis() - lastProgress >= 250 || bytes == total) {
							lastProgress = System.currentTimeMillis();
							Intent progress = result(intent, "PROGRESS");
							progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
							progress.putExtra(EXTRA_TOTAL_BYTES, total);
							sendBroadcast(progress);
						}
					}
				}
				finally {
					// Both streams close even when a read or write throws; the exception then
					// reaches the catch below.
					out.close();
					in.close();
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// Some IOExceptions have no message; toString still gives the exception's class name.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The flag is checked before the error, so a cancel that also broke the connection into an
		// IOException is reported as CANCELLED.
		if (cancelled.get()) {
			file.delete();
			sendBroadcast(result(intent, "CANCELLED"));
		}
		else if (error != null) {
			file.delete();
			Intent broadcast = result(intent, "ERROR");
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
			sendBroadcast(broadcast);
		}
		else {
			sendBroadcast(result(intent, "DOWNLOADED"));
		}
	}

	/**
	 * A broadcast of the given name with the request's FROM_URI, TO_PATH and AUTOPLAY.
	 */
	private Intent result(Intent request, String name) {
		// For example the name "PROGRESS" gives the action
		// com.bridarix.maha.FileDownloader.broadcast.PROGRESS.
		Intent broadcast = new Intent("com.bridarix.maha.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		return broadcast;
	}
}
