/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * stored file through PlaylistStorage, EXPAND builds a new playlist from four string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist. Every step records its
 * status both in a field and in private SharedPreferences, so other components can query progress
 * through the static helpers without holding the service. CANCEL is handled in onStartCommand on
 * the main thread, setting flags and cancelling the active storage or expander, which the worker
 * checks after its long steps.
 */
package com.bridarix.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast13942_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; LOAD and a successful EXPAND replace it, while
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStorage storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast13942_PlaylistManager() {
		super("Podcast13942_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the header first so a stale file is rejected without reading the body. The result is
	 * null on stale, not found or I/O error. It is also null when the header read was cancelled or
	 * failed, and then the status stays as the caller left it. Example: with the default
	 * 86,400,000 ms and a header 25 hours old, the age is 90,000,000, which exceeds the limit, so
	 * the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
		Playlist result = null;
		
		// Stored in the field so a CANCEL or onDestroy on the main thread can mark this load as
		// cancelled.
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				boolean abort = false;
				
				// If max age is greater than zero, we must check that the file's age is less than
				// that maximum age before loading it. If it's older, we discard it.
				long currentTime = System.currentTimeMillis();
				storage.readHeader(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageMilisecs = currentTime - storage.timestamp;
					// A max age of zero or less turns the age check off. A negative age means the
					// header timestamp is in the future, and that is treated as stale too. The
					// default is a day.
					if (maxAgeMilisecs > 0 && (ageMilisecs < 0 || ageMilisecs > maxAgeMilisecs)) {
						abort = true;
						setStatus(PlaylistStatus.STALE);
					}
				
					if (!abort) {
						result = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads what setStatus persisted and yields UNKNOWN if nothing was ever written; the stored
	 * string is turned back into a constant with valueOf.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.bridarix.maha.Podcast13942.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; anything else falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			storage = new PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here keeps a successful save from reaching the error status below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds broadcastError's STATUS extra, so callers set the status before
	 * broadcasting; commit writes synchronously, so getStoredStatus sees the new value before any
	 * following broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.bridarix.maha.Podcast13942.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridarix.maha.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.bridarix.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These checks read the persisted status, so any component with a context can ask without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the storage/expander objects as soon as possible, so there lengthy actions will abort.
		if (status != PlaylistStatus.SAVING 
                && storage != null 
                && (storage.isPending() || storage.isRunning()) ) {
			storage.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD playlist.
			if ("com.bridarix.maha.Podcast13942.PlaylistManager.action.LOAD".equals(action)) {
				// Initial setup.
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME");
				// Without the extra the age limit defaults to one day.
				long maxAgeMilisecs = intent.getLongExtra("com.bridarix.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);	
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilisecs);
				
					// Send broadcast.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_LOADED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers already see the new one.
								currentPlaylist = playlist;
								successIntent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(successIntent);
							}
						}
						else {
							Intent failureIntent = new Intent();
							failureIntent.setAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the header read was cancelled
							// or failed.
							failureIntent.putExtra("com.bridarix.maha.PlaylistManager.extra.STATUS", status.name());
							failureIntent.putExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(failureIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// EXPAND playlist.
			else if ("com.bridarix.maha.Podcast13942.PlaylistManager.action.EXPAND".equals(action)) {
				// Initial setup.
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is currently shared; with none, the else branch
				// reports ERROR_EXPANDING without a playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.getId();
					// Each id defaults to 0 when missing, so all four extras must name real
					// string-array resources for getStringArray to succeed.
					int resFilesId = intent.getIntExtra("com.bridarix.maha.PlaylistManager.extra.FILES_RES_ID", 0);
					int resTitlesId = intent.getIntExtra("com.bridarix.maha.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resDescriptionsId = intent.getIntExtra("com.bridarix.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resTypesId = intent.getIntExtra("com.bridarix.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than empty; a null filename still
					// passes here and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra("com.bridarix.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// A CANCEL received before expansion starts aborts without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {			
								expander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (expander != null) {
									String[] files = res.getStringArray(resFilesId);
									String[] titles = res.getStringArray(resTitlesId);
									String[] descriptions = res.getStringArray(resDescriptionsId);
									String[] types = res.getStringArray(resTypesId);
									// Metadata is copied from the source playlist and the tracks
									// are added from the four parallel arrays.
									expandedPlaylist = expander
											.setDescription(playlist.getDescription()).setLink(playlist.getLink()).setImageUrl(playlist.getImageUrl()).setDateCreated(playlist.getDateCreated())
											.addTracks(files, titles, descriptions, types)
											.build();
								}
							}
						}
					}
	
					// Send broadcast.
					if ((expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		
						if (expandedPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction("com.bridarix.maha.Podcast13942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							successIntent.putExtra("com.bridarix.maha.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(successIntent);
						}
						
						// The save runs on the same worker thread after the EXPANDED broadcast and
						// issues its own status and broadcasts.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// SAVE playlist.
			else if ("com.bridarix.maha.Podcast13942.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid; otherwise the
				// status moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bridarix.maha.PlaylistManager.extra.FILENAME"));
			}

			// Cancel.
			else if ("com.bridarix.maha.Podcast13942.PlaylistManager.action.CANCEL".equals(action) ) {
				// NOTE: We treat Cancel as a start intent, rather than as an IntentService intent.
				// See onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once on work in
	 * progress instead of waiting behind queued intents. It is still passed to super and queued,
	 * and onHandleIntent then ignores it. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.bridarix.maha.Podcast13942.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				// Unlike onDestroy, this cancels the storage even while saving.
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
}
