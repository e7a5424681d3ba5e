/*
 * Keeps a map of audio files downloaded from URIs, and runs downloads, deletions and saving and
 * loading of that map as an Android service. Clients start it with ACTION_* intents or bind to it,
 * and it calls the CacheStore methods itself. It hands work to FileDownloader, AudioCacheSaver and
 * AudioCacheLoader by starting those services. Their results come back as broadcasts to the three
 * receivers registered in onCreate. The receivers update the shared fields cache, savingFile,
 * loadingFile, loadedFile and pendingFile, then re-announce each result under this service's own
 * BROADCAST_* actions.
 */
package com.bridarix.maha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * The map every CacheStore call goes to. It starts as a fresh AudioCacheMap and is replaced by
	 * the map parcelled in a loader LOADED broadcast. It is set to null in onDestroy, which is why
	 * the forwarding methods check for null.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Holds whatever setCallback receives; the inner cache gets its own CacheListener instead.
	 */
	CacheCallback callback;
	
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * File to load once the save of loadedFile ends; empty means no switch is waiting.
	 */
	String pendingFile = "";
	boolean saving;
	/**
	 * Name of the save in flight. saveCache drops a second request for the same name, and the
	 * saver receiver ignores results for any other name.
	 */
	String savingFile;
	boolean loading;
	/**
	 * Name of the load in flight, used like savingFile but for AudioCacheLoader results.
	 */
	String loadingFile;
	/**
	 * File whose contents are in cache. It is saved again before a switch and in onDestroy, and an
	 * empty value means nothing has been loaded.
	 */
	String loadedFile = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// Swaps out the EMPTY map so the service never stores items in it.
		if( cache == null || cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap();
		}
        if( null != cache ) {
			// CacheListener carries change events from the map back to this service.
			cache.setCallback(new CacheListener(this));
        }

		// Each null check keeps a repeated onCreate from registering a second receiver of the same
		// kind.
		if( downloaderReceiver == null ) {
			IntentFilter downloaderFilter = new IntentFilter("com.bridarix.maha.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.bridarix.maha.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.bridarix.maha.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.bridarix.maha.FileDownloader.broadcast.ERROR");
			
			// An intent matches only if all of its categories are in the filter, so senders that
			// add CATEGORY_DEFAULT still match.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if( null != downloaderReceiver ) {
				registerPrivateReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if( saverReceiver == null ) {
			IntentFilter saverFilter = new IntentFilter("com.bridarix.maha.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bridarix.maha.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bridarix.maha.AudioCacheSaver.broadcast.ERROR");	
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if( null != saverReceiver ) {
				registerPrivateReceiver(saverReceiver, saverFilter);
				// Save and load state start idle once their receivers can take results.
				saving = false;
				savingFile = "";
			}
		}

		if( loaderReceiver == null ) {
			IntentFilter loaderFilter = new IntentFilter("com.bridarix.maha.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bridarix.maha.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bridarix.maha.AudioCacheLoader.broadcast.ERROR");	
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if( null != loaderReceiver ) {
				registerPrivateReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from TIRAMISU on and keeps broadcasts from other apps out;
		// older releases register without the flag.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so the result of that save is not
		// handled here.
		if( null != downloaderReceiver ) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if( null != saverReceiver ) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile lets the saveCache call below pass its duplicate check, even if
			// a save of loadedFile was still running.
			savingFile = "";
		}

		if( null != loaderReceiver ) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Nothing is saved when loadedFile is empty, because saveCache needs a non-empty name.
		saveCache(loadedFile);
		if( cache != null ) {
			// Detaches the listener so the dropped map no longer calls back into this service.
			cache.setCallback(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START and SET_ITEM do nothing, and unknown actions are ignored. START_NOT_STICKY means
		// the system won't recreate the service just to rerun these commands after killing it.
		final String action = intent.getAction();
		if( action.equals(ACTION_START) ) {
		}
		else if( action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to CACHE_FILENAME. The same rule applies to
			// loading below.
			if( filename == null || filename.length() == 0 ) {
				filename = CACHE_FILENAME;
			}
			saveCache(filename);
		}
		else if( action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if( filename == null || filename.length() == 0 ) {
				filename = CACHE_FILENAME;
			}
			loadCache(filename);
		}
		else if( action.equals(ACTION_SET_ITEM)) {
		}
		else if( action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// Both flags default to false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(uri, overwrite, autoplay);
		}
		else if( action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(uri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Sends the whole map to AudioCacheSaver inside the intent, so cache must be an AudioCacheMap.
	 * saving and savingFile are set before the service starts, so the saver receiver can match the
	 * result by name.
	 */
	void saveCache(String filename) {
		if( filename != null &&
			filename.length() > 0 &&
			cache != null &&
			!filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFile = filename;
			this.startService(intent);	
		}
	}

	/**
	 * Unlike a save, only the name is sent. The loaded map arrives later in the loader receiver's
	 * LOADED broadcast.
	 */
	void loadCache(String filename) {
		if( filename != null &&
			filename.length() > 0 &&
			cache != null &&
			!filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFile = filename;
			this.startService(intent);
			
			// Clears the pending switch when this load fulfils it, so the saver receiver won't
			// start the same load again.
			if( filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	// Switches to another cache file, saving the current one first
	public void switchCacheFile(String filename) {
		// Example: with loadedFile "a.dat", switchCacheFile("b.dat") sets pendingFile to "b.dat" and
		// saves "a.dat". The saver result for "a.dat" then loads "b.dat". Asking for the loaded
		// file again drops any pending switch.
		if( filename != null && filename.length() > 0 ) {
			// With no file loaded there is nothing to save first, so the load starts at once.
			if( loadedFile == null || loadedFile.length() == 0 ) {
				loadCache(filename);
			}
			else if( !filename.equals(loadedFile) ) {
				pendingFile = filename;
				saveCache(loadedFile);
			}
			else {
				pendingFile = "";
			}
		}
	}  
	
	/**
	 * Returns true when the file is already on disk or a download was queued. It returns false
	 * when cache is null, uri is empty, or the network is down.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoPlay) {
		boolean success = true;

		if( cache != null && uri != null && uri.length() > 0 ) {
			// A cached entry whose file is gone falls through and is downloaded again. overwrite
			// skips this check.
			if( !overwrite && cache.isCached(uri) ) {
				String path = cache.getFilePath(uri);
				File file = new File(path);
				if( file.exists() ) {
					// The item is marked READY, and ALREADY_IN_CACHE tells clients the path, with
					// autoplay passed through.
					cache.setStatus(uri, CacheStatus.READY);
					
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH,  path);
					intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					
	                sendBroadcast(intent);
					return success;
				}
			}
			// Not cached yet, file missing, or overwrite requested: queue a download
			if( NetworkUtils.isAvailable() ) {
				// QUEUED is set before FileDownloader starts. The downloader receiver then moves
				// the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(uri, CacheStatus.QUEUED);
				final File cacheDir = new File(cache.getCacheFolder());
				// mkdirs ensures the cache folder exists; its result is not checked.
				cacheDir.mkdirs();
				final String filepath = cache.createFilePath(uri);
				cache.setPath(uri, filepath);
				
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				// The path is read back from the map after setPath, so the downloader writes where
				// the map says the file is.
				intent.putExtra(EXTRA_TO_PATH,  cache.getFilePath(uri));
				intent.putExtra("com.bridarix.maha.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes =
						new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.bridarix.maha.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return success;
			}
		}
		
		return false;
	}

	/**
	 * Only an item in DOWNLOADING gets a CANCEL sent to FileDownloader; QUEUED and all other
	 * states are left alone. The outcome comes back as a CANCELLED broadcast.
	 */
	public void cancelDownload(String uri) {
		if( cache != null && uri != null && uri.length() > 0 ) {
			CacheStatus status = cache.getStatus(uri);
			if( status != CacheStatus.QUEUED ) {
				if( status == CacheStatus.DOWNLOADING ) {
					Context context = getApplicationContext();
					Intent intent = new Intent("com.bridarix.maha.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns false only when a precondition fails, including no network. true means a deletion
	 * started or the entry was reset, not that the file is gone. An entry with an empty path
	 * returns true and changes nothing.
	 */
	public boolean deleteCachedFile(String uri) {
		boolean deleted = true;
		
		if( cache != null &&
			uri != null && uri.length() > 0 &&
			NetworkUtils.isAvailable() &&
			cache.isCached(uri)) {
			String path = cache.getFilePath(uri);
			if( path != null && path.length() > 0 ) {
				File file = new File(path);
				if( file.exists() ) {
					// The existing file is deleted off the calling thread by FileDeleteTask.
					// DeleteCallback gets the uri and path to finish the job.
					new FileDeleteTask(new DeleteCallback(this, uri, path)).execute(path);
				}
				else {
					// The file is already missing, so the entry is reset at once without a DELETED
					// broadcast.
					cache.setCached(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}
			}
		}
		else {
			deleted = false;
		}
		
		return deleted;
	}

	/**
	 * These CacheStore methods forward to cache. While it is null they return false, -1, 0, NONE,
	 * an empty string or CacheItem.empty().
	 */
	@Override
	public boolean contains(String uri) {

		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public CacheItem getItem(String uri) {

		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public boolean isCached(String uri) {

		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		if( cache != null ) {
			cache.setCached(uri, cached);
		}
	}

	@Override
	public int getProgress(String uri) {

		return cache != null ? cache.getProgress(uri) : -1;
	}

	@Override
	public void setProgress(String uri, int progress) {
		if( cache != null ) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public void setItemStatus(String uri, int progress, CacheStatus status) {
		if( cache != null ) {
			cache.setItemStatus(uri, progress, status);
		}
	}

	@Override
	public CacheStatus getStatus(String uri) {

		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		if( cache != null ) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public String getCacheFolder() {

		return cache != null ? cache.getCacheFolder() : "";
	}

	@Override
	public String getFilePath(String uri) {

		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public String getFileName(String path) {

		return cache != null ? cache.getFileName(path) : "";
	}

	@Override
	public void setPath(String uri, String path) {
		if( cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public String createFilePath(String uri) {

		return cache != null ? cache.createFilePath(uri) : "";
	}

	@Override
	public int getPausedPosition(String uri) {

		return cache != null ? cache.getPausedPosition(uri) : 0;
	}

	@Override
	public void setCallback(CacheCallback callback) {
		// Stores the callback on the service only; it is not passed on to cache.
		this.callback = callback;
	}
	
	
    /**
     * Each broadcast helper sends an implicit intent with CATEGORY_DEFAULT, which client filters
     * must include to receive it.
     */
    void broadcastDownloaded(String uri, String path, boolean autoplay) {
        
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH,  path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        
        sendBroadcast(intent);
    }
    
    void broadcastDownloading(String uri, String path) {
        
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH,  path);
        
        sendBroadcast(intent);
    }
    	
    void broadcastDeleted(String uri, String path) {
        
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH,  path);
        
        sendBroadcast(intent);
    }
    
    /**
     * The argument goes in EXTRA_FILE.
     */
    void broadcastFileError(String filename) {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the name is sent, with no message and no uri.
        intent.putExtra(EXTRA_FILE, filename);
        
        sendBroadcast(intent);
    }

    void broadcastStatusChange(String uri, CacheStatus status) {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes as its enum name string, and the uri goes under EXTRA_FILE, not
        // EXTRA_FROM_URI.
        intent.putExtra(EXTRA_STATUS,   status.name());
        intent.putExtra(EXTRA_FILE,     uri);
        
        sendBroadcast(intent);
    }
    
    void broadcastErrorMessage(String uri, String message) {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridarix.maha.extra.ERROR_MESSAGE", message);
        // The uri goes under both EXTRA_FILE and EXTRA_FROM_URI, so listeners reading either key
        // find it.
        intent.putExtra(EXTRA_FILE, uri);
        intent.putExtra(EXTRA_FROM_URI, uri);
        
        sendBroadcast(intent);
    }
    
    void broadcastError() {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Save, load and message-less download errors all end here with an empty EXTRA_FILE, so
        // listeners can't tell which of them failed.
        intent.putExtra(EXTRA_FILE, "");
        
        sendBroadcast(intent);
    }
    
    void broadcastSaved(String filename) {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Used by both the saver and loader receivers, so only the filename tells a cancelled save
     * from a cancelled load.
     */
    void broadcastCancelled(String filename) {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
    	final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
	
	/**
	 * Default file for SAVE_CACHE and LOAD_CACHE intents that carry no filename.
	 */
	public static final String CACHE_FILENAME = "com.bridarix.maha_cache.dat";

	public static final String EXTRA_STATUS   = "com.bridarix.maha.extra.STATUS";
	public static final String EXTRA_FROM_URI = "com.bridarix.maha.extra.FROM_URI";
	public static final String EXTRA_TO_PATH  = "com.bridarix.maha.extra.TO_PATH";
	public static final String EXTRA_FILE     = "com.bridarix.maha.extra.FILE";
	public static final String EXTRA_AUTOPLAY = "com.bridarix.maha.extra.AUTOPLAY";
	public static final String EXTRA_AUDIO_CACHE = "com.bridarix.maha.extra.AUDIO_CACHE";
	public static final String EXTRA_OVERWRITE = "com.bridarix.maha.extra.OVERWRITE";
	public static final String EXTRA_FILENAME = "com.bridarix.maha.extra.FILENAME";
	
	
	public static final String ACTION_START          = "com.bridarix.maha.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE     = "com.bridarix.maha.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE     = "com.bridarix.maha.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM       = "com.bridarix.maha.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD       = "com.bridarix.maha.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE       = "com.bridarix.maha.AudioCache.action.DELETE";
	
	public static final String BROADCAST_LOADED             = "com.bridarix.maha.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED             = "com.bridarix.maha.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED             = "com.bridarix.maha.AudioCache.broadcast.CANCELLED";
	
	
    public static final String BROADCAST_DOWNLOADED = "com.bridarix.maha.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED    = "com.bridarix.maha.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR      = "com.bridarix.maha.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.bridarix.maha.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.bridarix.maha.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.bridarix.maha.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Maps FileDownloader broadcasts onto item statuses and re-broadcasts them under this
	 * service's actions. Uris that are empty or not in the map are ignored. It uses service.cache
	 * directly, without the null-checking wrappers.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bridarix.maha.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (this.service.cache.contains(uri)))
				{
					String path = intent.getStringExtra("com.bridarix.maha.extra.TO_PATH");
					this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
					// The item's path goes out with the status, so listeners know where the file
					// is being written.
					this.service.broadcastDownloading(uri, path);
				}
			}
			if ("com.bridarix.maha.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (this.service.cache.contains(uri)))
				{
					String path = intent.getStringExtra("com.bridarix.maha.extra.TO_PATH");
					// The cached flag is set before the DOWNLOADED status; autoplay is the value
					// the original download request carried.
					this.service.cache.setCached(uri, true);
					this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.bridarix.maha.extra.AUTOPLAY", false);
					this.service.broadcastDownloaded(uri, path, autoplay);
				}
			}
			else if ("com.bridarix.maha.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (this.service.cache.contains(uri)))
				{
					// A cancelled download only changes the status; no broadcast follows.
					this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
				}
			}
			else if ("com.bridarix.maha.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (this.service.cache.contains(uri)))
				{
					this.service.cache.setStatus(uri, CacheStatus.ERROR);
					String message = intent.getStringExtra("com.bridarix.maha.extra.ERROR_MESSAGE");
					// A non-empty message goes out with the item's uri through broadcastErrorMessage.
					// Otherwise a bare error with an empty EXTRA_FILE is sent.
					if ((message != null) && (message.length() > 0)) {
						this.service.broadcastErrorMessage(uri, message);
					} else {
						this.service.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheSaver results for the file in savingFile. Saved, cancelled and error all go on
	 * to load the file queued by switchCacheFile, so a failed save does not block the switch.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bridarix.maha.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				// A result whose name differs from savingFile, such as a late result from an
				// earlier save, is ignored. Example: with savingFile "a.dat" and pendingFile
				// "b.dat", SAVED "a.dat" clears the save state and starts loading "b.dat".
				if ((filename != null) && (filename.equals(this.service.savingFile)))
				{
					this.service.broadcastSaved(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
					return;
				}
			}
			else if ("com.bridarix.maha.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.savingFile)))
				{
					this.service.broadcastCancelled(filename);
					this.service.saving = false;
					this.service.savingFile = "";
					if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
					return;
				}
			}
			else if ("com.bridarix.maha.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.savingFile)))
				{
					// The error broadcast has no filename, unlike the saved and cancelled cases.
					this.service.broadcastError();
					this.service.saving = false;
					this.service.savingFile = "";
					if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
					{
						this.service.loadCache(this.service.pendingFile);
						this.service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results that match loadingFile. A LOADED result makes its map the
	 * live cache and its name loadedFile. Cancel and error leave the previous map and loadedFile
	 * in place.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bridarix.maha.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.loadingFile)))
				{
					this.service.loadedFile = filename;
					// The extra must hold an AudioCacheMap; it replaces the whole map, including
					// any items changed since the load began.
					this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.bridarix.maha.extra.AUDIO_CACHE"));
					if (filename.equals(this.service.pendingFile)) {
						this.service.pendingFile = "";
					}
					// The new map gets a fresh CacheListener, because the callback set in onCreate
					// stays on the old map.
					this.service.cache.setCallback(new CacheListener(this.service));
					this.service.broadcastLoaded(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
					return;
				}
			}
			else if ("com.bridarix.maha.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.loadingFile)))
				{
					this.service.broadcastCancelled(filename);
					this.service.loading = false;
					this.service.loadingFile = "";
					return;
				}
			}
			else if ("com.bridarix.maha.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
				if ((filename != null) && (filename.equals(this.service.loadingFile)))
				{
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFile = "";
				}
			}
		}
	}
}
