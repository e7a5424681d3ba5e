package com.bridarix.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on its worker thread and reports the result of each task through a
 * broadcast.
 * <p/>
 * The status of the last task is kept in shared preferences so that it can be
 * read with {@link #readStatus(ContextWrapper)}.
 */
public class Radio116237_PlaylistManager extends IntentService {
	// unique static Intent action, extra, and broadcast Strings
	private static final String ACTION_PREFIX = "com.bridarix.maha.Radio116237.PlaylistManager.action.";
	/**
	 * The broadcast prefix starts with the action prefix's package part but uses "broadcast."
	 * instead of "action.", so no broadcast action equals a start action.
	 */
	private static final String BROADCAST_PREFIX = "com.bridarix.maha.Radio116237.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.bridarix.maha.PlaylistManager.extra.";
	// public Intent actions
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	// defaults
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	// extra keys
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/* The max age of a loaded playlist.
	 * A playlist older than this is reported as STALE instead of being used. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// extra keys used only for expansion
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// private static members
	private static final String LOG_TAG = "Radio116237_PlaylistManager";
	private static final String PREFS_NAME = "com.bridarix.maha.Radio116237.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	// the playlist last loaded or expanded
	private static Playlist currentPlaylist = null;

	// private members
	/* status of the currently running task */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/*
	 * Set when a cancel request arrives; checked by the running task.
	 */
	private volatile boolean cancelled = false;


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio116237_PlaylistManager() {
		super(LOG_TAG);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the store reports cancelled or failed, the
	 * status is left as the caller set it and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistStorage();

		if (playlistStore == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the age is measured from when the request
			// started rather than after a slow read.
			long currentTime = System.currentTimeMillis();
			playlistStore.readHeader(this, filename);
			if (!playlistStore.isCancelled()
					&& !playlistStore.hasFailed()) {
				long playlistAge = currentTime - playlistStore.timestamp;
				// A max age of 0 or less turns the staleness check off. For example, with the 24 h
				// default, a playlist stamped 25 h ago has an age of 90,000,000 ms, which is over
				// 86,400,000, so it is STALE. A timestamp 1 ms in the future gives an age of -1,
				// which is also STALE.
				if (maxPlaylistAgeMilliSecs > 0
						&& (playlistAge < 0
						|| playlistAge > maxPlaylistAgeMilliSecs)) {
					/*
					 * the loaded playlist is considered too old, or its time
					 * lies in the future - either the system clock is not
					 * correct or the time in the playlist doesn't match */
					setStatus(PlaylistStatus.STALE);
				} else {
					/*
					 * return the loaded playlist */
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the last known status for playlist loading, expanding, or saving
	 * from long-term persistent storage.
	 *
	 * @param context A {@link ContextWrapper}; may not be {@code null}.
	 * @return The last known status for any task or
	 *          {@link PlaylistStatus#UNKNOWN} if no status has been
	 *          reported.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains(STATUS_PREFS_KEY)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
			// or removing a PlaylistStatus constant therefore breaks reading a status stored under
			// the old name.
			status = PlaylistStatus.valueOf(
					settings.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name() ));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio116237_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
	 * broadcast; nothing is written in that case.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStorage(playlist);

			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field must be set before any broadcast, because broadcastError and the not-loaded
	 * broadcast read it. commit() writes synchronously, so readStatus in other components sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		} if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		 return status == PlaylistStatus.LOADING
				 || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not marked cancelled, so a write in progress is not
		// interrupted when the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending()
				|| playlistStore.isRunning())){
			playlistStore.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method is called, the
	 * IntentService stops itself when it runs out of work.
	 *
	 * @param intent Either null or an Intent with Action and Extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs one intent at a time on the worker thread, in arrival order.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load is reported as
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or the unchanged LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notLoadedIntent);
				} else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Radio116237_PlaylistManager.getCurrentPlaylist();
			if (playlist == null) {
				// nothing loaded that could be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured up front so that every error broadcast below can name the
			// playlist even when expansion fails.
			final String playlistId = playlist.getId();
			Playlist expandedPlaylist = null;
			// Each resource id is required; the default 0 is not a valid resource id for
			// getStringArray.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. In that case savePlaylist reports ERROR_SAVING
			// after a successful expansion.
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING,
					false);

			if (cancelled) {
				/*
				 * set cancelled status as soon as possible */
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.getId());
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					playlistExpander = new PlaylistExpander(
							playlist.getId(),
							playlist.getName());
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] types = res.getStringArray(trackTypesResId);
						expandedPlaylist = playlistExpander
								.setDescription(playlist.getDescription())
								.setAuthor(playlist.getAuthor())
								.setImageUrl(playlist.getImageUrl())
								.setDateCreated(playlist.getDateCreated())
								.addTracks(files, titles, descriptions, types)
								.build();
					}
				}
			}

			// The expander's cancellation is checked before the null result, so a cancelled
			// expansion is reported as cancelled rather than as an error.
			if (playlistExpander != null
					&& playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, for the same reason as
						// after loading.
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						sendBroadcast(expandedIntent);
					}

					// Saving follows the expanded broadcast, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					Radio116237_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives instead of queueing it:
	 * marks this service as cancelled, cancels any running load or expansion
	 * and stops the service.
	 *
	 * @param intent  The Intent supplied to
	 *                {@link android.content.Context#startService}.
	 * @param flags   Additional data about this start request.
	 * @param startId A unique integer representing this specific request to
	 *                start.
	 * @return The value returned by {@link IntentService#onStartCommand}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the request arrives, whereas onHandleIntent
		// would wait behind the running task. The cancelled flag stays set for the rest of this
		// instance's life.
		if (intent != null
				&& Radio116237_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistStore != null)
				playlistStore.state = TaskState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
