/*
 * Shows one episode from the current podcast playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete it. onStart fetches the playlist from Podcast13942_PlaylistManager,
 * loads the track, binds AudioService and AudioCacheService and registers three broadcast
 * receivers; onStop saves the cache file and undoes all of that. playlist, currentTrackIndex,
 * audioService and cacheService are state shared with the receivers. The service fields stay null
 * until a connection arrives, so most methods check them first. Receivers and menus call back into
 * setStatusText, updateMenuItems and updateSeekBar.
 */
package com.bridarix.maha;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * The nested receivers and connections reach the package-private fields and final helpers below
 * directly, so those members form the interface they depend on.
 */
public class Podcast13942_Episode extends SherlockActivity {
	/**
	 * Set to false to omit the download menu items.
	 */
	private static boolean downloadEnabled = true;
		
	/**
	 * Position of this screen in the activity class list, found once in onCreate. -1 means no
	 * match, and the action bar then shows the app name.
	 */
	int activityIndex = -1;
	
	/**
	 * The playlist shown here. It is null until onStart or onNewIntent fetches it from
	 * Podcast13942_PlaylistManager.
	 */
	Playlist playlist;
	/**
	 * Index into playlist of the shown track, or -1 when none is loaded. loadTrack sets it only
	 * when the playlist has an item there, and onSaveInstanceState keeps it under the "Track" key.
	 */
	int currentTrackIndex = -1;
	
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView totalTimeText;
	/**
	 * Package-private so startTimer can check it; it stays null until setCurrentTimeText first
	 * finds the view.
	 */
	TextView currentTimeText;
	private TextView statusText;
	/**
	 * Cached seek bar. onStop nulls it and updateSeekBar re-finds it on every call, so code that
	 * may run before then goes through getSeekBar.
	 */
	SeekBar seekBar;
	/**
	 * Shared with the downloader and cache receivers, which find it lazily, then size it or hide
	 * it.
	 */
	ProgressBar downloadProgress;
	/**
	 * Bound to the looper of the thread that constructs the activity. The cache receiver posts its
	 * delayed ClearStatusTask on it.
	 */
	final Handler handler = new Handler();
	/**
	 * Finds the view on first use; the result is still null for a layout without a seekbar view,
	 * and every caller checks for that.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * Read in onCreate for the "list" setting, which sets the action bar theme.
	 */
	private static SettingsHelper settingsHelper = new SettingsHelper();
	
	///////////////
	// Returns the status the cache service has for the URI, or the given
	// status if the cache service has none.
	final CacheStatus resolveStatus(String uri, CacheStatus status) {
		// NONE counts as the cache having no status. For example, a cache saying DOWNLOADED while
		// the player reports Playing yields DOWNLOADED, and a cache saying NONE yields the given
		// PLAYING.
		if (this.cacheService != null)  {
			final CacheStatus realStatus = this.cacheService.getStatus(uri);
			if (realStatus != CacheStatus.NONE)
				return realStatus;
		}
		
		return status;
	}

	///////////////
	// Called periodically to update the progress bar
	Runnable progressUpdater = new Runnable() {
		// updateSeekBar reposts this runnable one second later while the service is playing, so
		// the bar advances once a second until playback stops or another track is shown.
		@Override
		public void run() {
			updateSeekBar();			
		}			
	};
	
	/**
	 * Makes newTrackIndex the shown track and fills the title, counter, date and description views
	 * from its AudioItem. It then syncs the status, stored progress, duration, menus and buttons
	 * with the bound services. Without a playlist, or for an index with no item, nothing changes,
	 * not even currentTrackIndex.
	 */
	void loadTrack(int newTrackIndex) {
		if (this.playlist == null)
			return;
		
		AudioItem item = this.playlist.getItem(newTrackIndex); 
		
		if (item != null) {
			this.currentTrackIndex = newTrackIndex;
			
			String title = item.getTitle();
			String description = item.getDescription();
			String pubDate = "";        		

    		// A parsable date becomes text relative to now, at minute resolution with abbreviated
    		// forms. An unparsable one is shown as the raw string.
    		if ((item.getPubDate() != null) && (item.getPubDate().length() > 0)) {
    			Date pubDateValue = DateParser.parse(item.getPubDate());
    			Date currentDate = new Date();
    			
    			if (pubDateValue != null)
    				pubDate = android.text.format.DateUtils.getRelativeTimeSpanString(
    						pubDateValue.getTime(), currentDate.getTime(),
    						android.text.format.DateUtils.MINUTE_IN_MILLIS, 
    						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    			else
    				pubDate = item.getPubDate();
    		}

    		final String number;
			
			TextView tv = (TextView) findViewById(R.id.title_text); 

    		if (tv != null)
        		tv.setText(title);
    			
    		tv = (TextView) findViewById(R.id.track_text);
    		
    		// The counter is 1-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
    		// string.
    		if ((this.currentTrackIndex == -1) || (playlist == null)) {
    			if (tv != null)
        			tv.setVisibility(View.GONE);
    		}
    		else {
    			number = getString(R.string.x_of_y, this.currentTrackIndex + 1,
    					playlist.getSize());
	    			
    			if (tv != null) {
	    			tv.setText(number);
	    			tv.setVisibility(View.VISIBLE);
    			}
    		}
    		
    		tv = (TextView) findViewById(R.id.date_text);
    		
    		// An empty or missing publication date hides the date view instead of showing a blank
    		// line.
    		if ((pubDate == null) || (pubDate.length() == 0)) {
    			if (tv != null)
        			tv.setVisibility(View.GONE);
    		}
    		else {
    			if (tv != null) {
    				tv.setText(pubDate);
    				tv.setVisibility(View.VISIBLE);
    			}
    		}
    		
    		tv = (TextView) findViewById(R.id.description_text);
    		
    		if (tv != null) {
    			if (description != null)
    				tv.setText(description);
    			else {
    				tv.setText(getString(R.string.no_description));
    			}
    		}
    		
    		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    		View artistLine = findViewById(R.id.artist_line);
    		TextView artistText = (TextView) findViewById(R.id.artist_text);
    			
    		if ("".length() > 0) {
    			if (artistHeading != null)
    				artistHeading.setVisibility(View.VISIBLE);
    			if (artistLine != null)
    				artistLine.setVisibility(View.VISIBLE);
    			if (artistText != null) {
    				artistText.setText("");
    				artistText.setVisibility(View.VISIBLE);
    			}
    		}
    		else {
    			if (artistHeading != null)
    				artistHeading.setVisibility(View.GONE);
    			if (artistLine != null)
    				artistLine.setVisibility(View.GONE);
    			if (artistText != null)
    				artistText.setVisibility(View.GONE);
    		}

    		// The cache status comes first, then the stored seek position; both are skipped while
    		// the cache service is unbound.
    		updateStatusFor(item.getUri());	
			restoreProgress(item.getUri());
			
			// Item duration is in seconds while the seek bar counts milliseconds, hence the
			// factor: 95 s gives a max of 95000. A duration of 0 leaves the total time and max as
			// they were.
			if (item.getDuration() > 0) {
				setTotalTimeText(TimeFormat.formatDuration(item.getDuration()));
				if (getSeekBar() != null)
					this.seekBar.setMax(item.getDuration() * 1000);
			}
			
	    	updateGotoCurrentTrackItem();
	    	updateMenuItems();
			
			// Applies the audio service's present state the way AudioServiceReceiver does for
			// STATE_CHANGED, so a freshly loaded track shows the right buttons and status without
			// waiting for a broadcast.
			if (this.audioService != null) {
				updatePlayPauseButtons(this.audioService.isPlaying());
				PlaybackState currentState = this.audioService.getPlaybackState();
				
				if (currentState == PlaybackState.Playing) {
					updateSeekBar();
					startTimer();
					
					// Prefer the status the cache service knows for the current item.
					CacheStatus status = this.resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
					
					setStatusText(status);
				}
				else if (currentState == PlaybackState.Paused) {
					stopTimer();
					setStatusText(CacheStatus.PAUSED);
				}
				else if (currentState == PlaybackState.Stopped) {	
					resetProgress();					
					startTimer();
    				
    				CacheStatus status = this.resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
    				setStatusText(status);					
    			}
				else if (currentState == PlaybackState.Preparing) {
					startTimer();
    				if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(currentTrackIndex);
	    				
	    				// Buffering is shown only for a downloadable item that is not in the
	    				// cache, or when no cache service is bound to ask.
	    				if ((audioItem != null) && (audioItem.isDownloadable())
	    						&& (cacheService == null || 
	    						!cacheService.isCached(audioItem.getUri())))
	    					showStatus(getString(R.string.buffering));
    				}
				}
			}
			

			String title2 = "Podcast (" + 
					ThemeHelper.getActivityTitle(this, this.activityIndex) + 
					")";
		}
	}
	
	///////////////
	// Default play mode, read from the podcast preferences
	PlayMode defaultPlayMode = PlayMode.STREAM;

	///////////////
	// AudioService binding
	
	boolean pendingAutoPlay;
	// True if currently bound to AudioService
	boolean serviceBound;
	// True if binding to AudioService was requested
	private boolean serviceBindRequested;
	/**
	 * Set by AudioServiceConnection when the binding connects, and cleared in onStop; null while
	 * unbound.
	 */
	AudioService audioService;	
	private Podcast13942_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast13942_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Starting the service makes playback outlive the binding. The bind happens whenever
	 * serviceBound is false, even if an earlier bind is still pending. When already bound, the
	 * seek bar is refreshed here, because no connection callback will do it.
	 */
	void startAudioIntent(Intent intent) {
		startService(intent);
		if (!this.serviceBound) {
			this.serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	///////////////
	// Callback invoked when binding to AudioService
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this); 
	/**
	 * This screen's own connection: it hands over the bound audio service, then brings the seek
	 * bar, buttons and menu in step with it.
	 */
	private class AudioServiceConnection implements ServiceConnection {
		final private Podcast13942_Episode episode;
		
		AudioServiceConnection(Podcast13942_Episode episode) {
			super();
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and its service to AudioService; any other
			// binder makes these casts throw ClassCastException.
			this.episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			this.episode.serviceBound = true;
			this.episode.updateSeekBar();
			this.episode.updateGotoCurrentTrackItem();
			this.episode.updateMenuItems();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onStop.
			this.episode.serviceBound = false;
		}
	}
		
	///////////////
	// CacheService binding
	
	// True if currently bound to CacheService
	boolean cacheServiceBound;
	// True if binding to CacheService was requested
	private boolean cacheBindRequested;
	/**
	 * Null until the cache binding connects, and cleared in onStop. Several callers fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	AudioCacheService cacheService;	
	private Podcast13942_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	///////////////
	// Callback invoked when binding to CacheService
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
	
	///////////////
	// Adds a context menu item, unless it is already present
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
		// Skipping an id that is already present keeps the context menu free of duplicate entries.
		if (menu.findItem(menuId) == null)
			menu.add(0, menuId, 0, stringId);
 	}
	
	///////////////	 	
 	// Play timer
 	private ProgressTimer trackTimer = new ProgressTimer(new TickHandler(this));
 	/**
 	 * Safe to call when the timer is already stopped or missing; it only forwards to the timer.
 	 */
 	final void stopTimer() {
 		if (this.trackTimer != null)
 			this.trackTimer.stop();
 	}
 	final void startTimer() {
 		// The timer starts only after currentTimeText has been found, which setCurrentTimeText
 		// does lazily. Before that, the call does nothing.
 		if (this.trackTimer != null && this.currentTimeText != null) {
 			this.trackTimer.start();
 			this.currentTimeText.setVisibility(View.VISIBLE);
 		}
 	}

	///////////////	
	// Play button click listener
 	private PlayClickListener playClickListener = new PlayClickListener(this);
	/**
	 * Plays in defaultPlayMode, which onStart reads from the podcast preferences on every start.
	 */
	private class PlayClickListener implements View.OnClickListener {
		final private Podcast13942_Episode episode;
		
		PlayClickListener(Podcast13942_Episode episode) {
			super();
			this.episode = episode;
		}
		
		@Override
		public void onClick(View v) {	
			this.episode.startPlayback(this.episode.defaultPlayMode);		
		}
	}
	
	///////////////
	// Pause button click listener
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private class PauseClickListener implements View.OnClickListener {
		final private Podcast13942_Episode episode;
		
		PauseClickListener(Podcast13942_Episode episode) {
			super();
			this.episode = episode;
		}
		
		@Override
		public void onClick(View v) {
			this.episode.pausePlayback();
		}		
	}
	
	///////////////
	// Shows the given cache status in the status text
	void setStatusText(CacheStatus status) {
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null) {
			// STOPPED and READY clear the line instead of showing their label, so an idle track
			// shows no status text.
			if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY))
				this.statusText.setText(status.getLabel(this));
			else
				this.statusText.setText("");
		}
	}
	
	///////////////
	// Starts playback of the current track, from the cache or by streaming
	private void startPlayback(PlayMode mode) {
		// Returns at once without a playlist or for an index outside it. A bound service is first
		// given this playlist and player type 2 and is activated, before any PLAY intent names a
		// track index in it.
		if ((this.playlist == null) || !this.playlist.isValidIndex(this.currentTrackIndex))
			return;
		
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.setPlayerType(2);
			this.audioService.setActive(true);
		}
		
		AudioItem item = this.playlist.getItem(this.currentTrackIndex);
		if (item == null)
			return;
		
		// The ways are tried in order. Local files and assets play directly. An unrestricted
		// downloadable item plays from the cache if cached, streams in STREAM mode, or else is
		// downloaded with playback requested. Restricted or non-downloadable remote items are left
		// alone.
		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent("com.bridarix.maha.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", this.currentTrackIndex);
			playIntent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar's position, which is also stored in the cache so
			// the item keeps it.
			int seekTo = getSeekProgress();
			playIntent.putExtra("com.bridarix.maha.extra.SEEK_TO", seekTo);
			if (this.cacheService != null)
				this.cacheService.setProgress(item.getUri(), seekTo);
			setStatusText(CacheStatus.PLAYING);
			startAudioIntent(playIntent);
		}
		else if (!item.isRestricted() && item.isDownloadable()) {
			if (this.cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else if (this.cacheService.isCached(item.getUri())) {
				Intent playIntent = new Intent("com.bridarix.maha.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", this.currentTrackIndex);
				playIntent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				playIntent.putExtra("com.bridarix.maha.extra.SEEK_TO", seekTo);
				this.cacheService.setProgress(item.getUri(), seekTo);
				// The label is STREAMING when the service is already streaming this same URI, and
				// PLAYING otherwise.
				if ((this.audioService != null) && (this.audioService.getCurrentItem() != null) &&
						isCurrentUri(this.audioService.getCurrentItem().getUri()) &&
						this.audioService.isStreaming())
					setStatusText(CacheStatus.STREAMING);
				else
					setStatusText(CacheStatus.PLAYING);
				startAudioIntent(playIntent);
			}
			else if (mode == PlayMode.STREAM) {
				Intent playIntent = new Intent("com.bridarix.maha.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", this.currentTrackIndex);
				playIntent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				playIntent.putExtra("com.bridarix.maha.extra.SEEK_TO", seekTo);
				// cacheService cannot be null here, because that case is handled first in this
				// chain.
				this.cacheService.setProgress(item.getUri(), seekTo);
				if ((this.audioService != null) && (this.audioService.getCurrentItem() != null) &&
						isCurrentUri(this.audioService.getCurrentItem().getUri()) &&
						this.audioService.isPlayingLocalFile())
					setStatusText(CacheStatus.PLAYING);
				else
					setStatusText(CacheStatus.STREAMING);
				startAudioIntent(playIntent);
			}
			else if (canDownload(item.getUri())) {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					// The seek position is stored before the download so playback can resume
					// there. A refused download and missing external storage each get their own
					// toast.
					if (StorageHelper.isExternalStorageAvailable()) {
						this.cacheService.setProgress(item.getUri(), getSeekProgress());
						if (!this.cacheService.download(uri, false, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	///////////////
	// Enables/disables play/pause buttons
	void updatePlayPauseButtons(boolean playing) {
 		// Exactly one of play and pause is visible. The whole buttons area is also a click target,
 		// switched to the pause listener while playing.
 		if (this.playButton == null)
 			this.playButton = (ImageButton) findViewById(R.id.play);	    	
 		if (this.pauseButton == null)
 			this.pauseButton = (ImageButton) findViewById(R.id.pause);
 		if (this.buttonsView == null)
 			this.buttonsView = findViewById(R.id.buttons);
 		
 		if (this.buttonsView != null)
 			this.buttonsView.setOnClickListener(playing ? 
 					this.pauseClickListener : this.playClickListener
 			);
    	if (this.playButton != null)
    		this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	if (this.pauseButton != null)
    		this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
 	}
	
	///////////////
	// Returns true if the specified URI is in a status that allows it to be downloaded
	private boolean canDownload(String uri) {
		// Without a cache service nothing counts as downloadable. Statuses outside the four
		// listed, such as NONE, CANCELLED or ERROR, allow a new download.
		if (this.cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(uri);
			return ((status != CacheStatus.QUEUED) && 
					(status != CacheStatus.DOWNLOADING) && 
					(status != CacheStatus.DOWNLOADED) &&
					(status != CacheStatus.PLAYING) 
			);
		}
		return false;
	}
	
	///////////////
	// Returns true if the current playlist in the audio service is the same
	// as this activity's playlist
	private boolean isServicePlayingPlaylist() {
		// The service counts as playing this playlist when its playlist is this one (the same id).
		return ((this.audioService != null) && (playlist != null) && 
				(playlist.isSameAs(audioService.getPlaylist())));
	}
	
	///////////////
	// Returns true if the specified URI is queued or being downloaded
	private boolean isQueuedOrDownloading(String uri) {
		if (this.cacheService != null) {
			CacheStatus status = this.cacheService.getStatus(uri);
			return ((status == CacheStatus.QUEUED) || 
					(status == CacheStatus.DOWNLOADING));
		}
		return false;
	}
	
	///////////////
	// Returns true if the position that the audio service is currently
	// playing is the same as this activity's track
	private boolean isServicePlayingCurrent() {
		// Compares track indexes, not URIs; the service's index counts only when its playlist
		// isSameAs this one.
		return ((this.audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())) &&
				(this.audioService.getTrackIndex() == this.currentTrackIndex));
	}
	
	/**
	 * Null or empty never matches, so the empty string that getCurrentUri returns without a
	 * playlist matches nothing.
	 */
	final boolean isCurrentUri(String uri) {
		return ((uri != null) && (uri.length() > 0) && 
				(uri.equals(getCurrentUri())));
	}
	
	///////////////
	// Pauses playback
	final void pausePlayback() {
		// Only pause playback if the service is playing this activity's track.
		boolean pause = ((this.audioService != null) && (this.playlist != null) &&
				(this.playlist.isSameAs(this.audioService.getPlaylist())) &&
				(this.audioService.getTrackIndex() == this.currentTrackIndex)); 
		
		// The cache status is set to PAUSED directly, while the service itself is paused through a
		// PAUSE intent rather than the bound reference.
		if (pause) {
			if (this.cacheService != null)
				this.cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			Intent pauseIntent = new Intent("com.bridarix.maha.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Free-text variant of setStatusText, sharing the same lazily found status view.
	 */
	final void showStatus(String statusString) {
		if (this.statusText == null)
			this.statusText = (TextView) findViewById(R.id.status_text);
		if (this.statusText != null)
			this.statusText.setText(statusString);
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return this.seekBar.getProgress();
		return 0;
	}
	
	/**
	 * Leaves the text unchanged while the cache service is unbound.
	 */
	final void updateStatusFor(String uri) {
		if (this.cacheService != null)
			this.setStatusText(this.cacheService.getStatus(uri));
	}

	final String getCurrentUri() {
		// Returns "" without a playlist. With one, it reads getItem(currentTrackIndex) directly,
		// so it requires currentTrackIndex to name an existing item.
		return ((playlist != null) ? playlist.getItem(currentTrackIndex).getUri() : "");		
	}
	
	/**
	 * Only a positive stored progress moves the bar; 0 leaves whatever the bar showed before.
	 */
	final void restoreProgress(String uri) {
		if (this.cacheService != null) {
			int progress = this.cacheService.getProgress(uri);
			if ((progress > 0) && (getSeekBar() != null)) {
				this.seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormat.formatMillis(progress));
			}
		}
				
	}
	
	final void updateGotoCurrentTrackItem() {
		// Enable/disable the 'go to current track' item as necessary.
    	if (gotoCurrentTrackItem != null) {
    		boolean currentEnabled = gotoCurrentTrackItem.isVisible();
    		// Visible when the bound service plays this playlist and the playlist's current index
    		// differs from the shown track, for example the service on track 4 while track 2 is
    		// shown.
    		boolean enable = ((audioService != null) && (currentTrackIndex != -1) && 				
    				(isServicePlayingPlaylist()) && 
    				(playlist == null || playlist.getCurrentIndex() != currentTrackIndex));
    		
    		// The menu is invalidated only when visibility actually changes, so repeated calls
    		// cost nothing.
    		if (currentEnabled != enable) {
    			gotoCurrentTrackItem.setVisible(enable);
    			invalidateOptionsMenu();
    		}
    	}
	}
	
	private void setTotalTimeText(String timeString) {
		if (this.totalTimeText == null)
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		if (this.totalTimeText != null)
			this.totalTimeText.setText(timeString);
	}
	
	/**
	 * Keeps the download, cancel and delete items in step with the cache service. Only items whose
	 * visibility changes are touched, and the menu is invalidated once at the end if any were.
	 * Without a cache service or playlist, all three are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		
		if ((this.cacheService == null) || (playlist == null)) {
			if ((this.downloadItem != null) &&
					(this.downloadItem.isVisible())) {
				this.downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((this.cancelDownloadItem != null) &&
					(this.cancelDownloadItem.isVisible())) {
				this.cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((this.deleteItem != null) &&
					(this.deleteItem.isVisible())) {
				this.deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		else {
			String url = getCurrentUri();
			AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
			// An item is a download candidate only when it is downloadable and not yet in the
			// cache.
			boolean downloadAvailable = ((currentAudioItem != null) && 
					(currentAudioItem.isDownloadable()) &&
					(!cacheService.isCached(url)));
			if (this.downloadItem != null) {
				boolean visible = this.downloadItem.isVisible();
				boolean show = (downloadAvailable && canDownload(url));
				if (visible != show) {
					this.downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if (this.cancelDownloadItem != null) {
				boolean visible = this.cancelDownloadItem.isVisible();
				// Cancel shows only for DOWNLOADING here; onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean show = (downloadAvailable && (cacheService != null) && 
						(this.cacheService.getStatus(url) == CacheStatus.DOWNLOADING));
				if (visible != show) {
					this.cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			
			if (this.deleteItem != null) {
				boolean visible = this.deleteItem.isVisible();
				boolean show = (downloadAvailable && 
						cacheService.isCached(getCurrentUri())); 
 				if (visible != show) {
 					this.deleteItem.setVisible(show);
 					invalidate = true;
				}    				
			}
		}
		
		if (invalidate)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTimeText(String timeString) {
		if (this.currentTimeText == null)
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		if (this.currentTimeText != null)
			this.currentTimeText.setText(timeString);
	}
	
	/**
	 * Zeroes the bar and time text on screen; the progress stored in the cache is left untouched.
	 */
	final void resetProgress() {
		if (this.seekBar == null)
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Re-finds the seek bar on each call. If the service is not ready or is on another track, the
	 * bar shows the cache's stored progress for the shown item. Otherwise it mirrors the service's
	 * live position and duration. Without the seek bar or a bound audio service nothing happens.
	 */
	final void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (this.audioService != null)) {
			boolean playingThisTrack = ((this.playlist != null) &&
					(this.playlist.isSameAs(this.audioService.getPlaylist())) && 
					(this.audioService.getTrackIndex() == this.currentTrackIndex));
			if (!this.audioService.isReady() || !playingThisTrack) {
				// For example, a stored progress of 90000 ms sets the bar to 90000 and the text to
				// TimeFormat.formatMillis(90000); no stored progress resets both to zero.
				int progress = 0;
				AudioItem item = (this.playlist != null) ? 
						this.playlist.getItem(this.currentTrackIndex) : null;
				if ((this.cacheService != null) && (item != null)) {
					progress = this.cacheService.getProgress(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");						
					}
				}
				else
					seekBar.setProgress(0);
			}
			else {
				// The max comes from the service in milliseconds, replacing the seconds-based max
				// that loadTrack set from the item.
				seekBar.setMax(this.audioService.getDuration());

				int position = this.audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = this.audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormat.formatMillis(duration));
				else
					setTotalTimeText("0:00");	
			
				// Keeps the once-a-second refresh loop going only while playing; after a pause or
				// stop the loop ends on its next run.
				if (this.audioService.isPlaying()) {
					// Update again in a second
					seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			
			// A new SeekBarListener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
	    	
	    	// Enable/disable the play/pause buttons
			updatePlayPauseButtons(
					(this.audioService.isPlaying() && playingThisTrack));
		}
	}

	///////////////	
	// Back button handler
	@Override
	public void onBackPressed() {
		// The shared hook runs before finish, so it sees the activity still alive.
		ActivityHooks.onBackPressed(this);
		finish();
  }
	
	///////////////	
	// Context menu item handler
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		
		// Ids 11 to 19 are those that onCreateContextMenu adds; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
			// Download and play. The third download argument and the AUTOPLAY extra are true here
			// and false for the plain download under 12. The intent path covers an unbound cache
			// service.
			case 11:
   			if (this.cacheService != null)
   				this.cacheService.download(getCurrentUri(), false, true);
   			else {
   				Intent intent = new Intent("com.bridarix.maha.AudioCache.action.DOWNLOAD", null,
   						getApplicationContext(), AudioCacheService.class);
   				intent.putExtra("com.bridarix.maha.extra.FROM_URI", getCurrentUri());
   				intent.putExtra("com.bridarix.maha.extra.AUTOPLAY", true);
   				startService(intent);   				
   			}
   			result = true;
   			break;
			case 12:
   			if (this.cacheService != null)
   				this.cacheService.download(getCurrentUri(), false, false);
   			else {
   				Intent intent = new Intent("com.bridarix.maha.AudioCache.action.DOWNLOAD", null,
   						getApplicationContext(), AudioCacheService.class);
   				intent.putExtra("com.bridarix.maha.extra.FROM_URI", getCurrentUri());
   				intent.putExtra("com.bridarix.maha.extra.AUTOPLAY", false);
   				startService(intent);   				
   			}   			
   			result = true;
   			break;
			case 13:
    			if (this.cacheService != null)
    				this.cacheService.cancelDownload(getCurrentUri());
    			result = true;
    			break;
    		case 14:
	    		startPlayback(PlayMode.STREAM);
	    		result = true;
	    		break;
    		case 15:
	    		startPlayback(defaultPlayMode);
	    		result = true;
	    		break;
    		case 16:
    			// Pauses only when the service is on this very track; the item counts as handled
    			// either way.
    			if (isServicePlayingCurrent() == false)
    				result = true;
    			else {
    				pausePlayback();
    				result = true;
        	}
        	break;
    		case 17:
        	// Stop is sent only when the service plays this playlist, so another playlist's
        	// playback is not stopped.
        	if (isServicePlayingPlaylist()) {
	       		Intent stopIntent = new Intent("com.bridarix.maha.audio.action.STOP", null,
	   					getApplicationContext(), AudioService.class);
	       		startService(stopIntent);
        	}
        	result = true;
        	break;
    		// Rewind seeks the service to 0 and clears the stored progress of the service's current
    		// item. The seek bar is reset only when the service is on the track shown here.
    		case 18:
    			if (isServicePlayingPlaylist()) {
		    			this.audioService.seekTo(0);
		    			
		    			if ((this.cacheService != null) && (this.playlist != null)) {
		    				AudioItem currentItem = this.audioService.getCurrentItem();
		    				if (currentItem != null)
		    					this.cacheService.setProgress(currentItem.getUri(), 0);
		    			}
	
		    			if ((getSeekBar() != null) && (isServicePlayingCurrent())) {
		    				this.seekBar.setProgress(0);
		    				setCurrentTimeText("0:00");
		    			}
    			}
	    		result = true;
	    		break;
    		case 19:
      		// Delete goes straight to the bound cache service, or through a DELETE intent when it
      		// is unbound; the cache receiver's DELETED branch then shows the result.
      		if (this.cacheService != null)
    				this.cacheService.deleteCachedFile(getCurrentUri());
    			else {
    				Intent intent = new Intent("com.bridarix.maha.AudioCache.action.DELETE", null,
    						getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.bridarix.maha.extra.FROM_URI", getCurrentUri());
    				startService(intent);   				
    			}   			
   			result = true;
   			break;
      default:
      	result = super.onContextItemSelected(item);
      	break;
  	}

  	return result;
  }
	
	///////////////	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the views and listeners, finds the activity index and themes the action bar. The
		// track itself is usually loaded later in onStart, once the playlist is fetched.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast13942);
    
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				// parseColor throws IllegalArgumentException for a malformed string; the empty
				// catch keeps the view's default colour.
				int statusColor = Color.parseColor("#bebebe");
				statusView.setTextColor(statusColor);
			}
			catch (IllegalArgumentException e) { }
		}
		
		// Set up the play/pause buttons
    	if (this.playButton == null)
    		this.playButton = (ImageButton) findViewById(R.id.play);
    	if (this.playButton != null) {
    		this.playButton.setOnClickListener(this.playClickListener);
    		// Long-pressing play, pause or the buttons area opens the menu built in
    		// onCreateContextMenu.
    		registerForContextMenu(this.playButton);
    	}

    	if (this.pauseButton == null)
    		this.pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (this.pauseButton != null) {
    		this.pauseButton.setOnClickListener(this.pauseClickListener);
    		registerForContextMenu(this.pauseButton);
    	}
    	
    	if (this.buttonsView == null)
    		this.buttonsView = findViewById(R.id.buttons);
    	if (this.buttonsView != null)
    		registerForContextMenu(this.buttonsView);
    	
    	// Scans the class list resource for the entry that, with the package prefix, names this
    	// podcast. The labelled break stops at the first match, and no match leaves -1.
    	if (this.activityIndex == -1) {
    		// Find this activity's position in the activity class list
    		int[] classArrays = new int[] { R.array.activity_000_classes };
    		int foundIndex = -1;
    		search:
    		for (int arrayId : classArrays) {
    			String[] classNames = getResources().getStringArray(arrayId);
    			String prefix = getPackageName() + ".";
    			for (int index = 0; index < classNames.length; index++) {
    				if ("com.bridarix.maha.Podcast13942".equals(prefix + classNames[index])) {
    					foundIndex = index;
    					break search;
    				}
    			}
    		}
			this.activityIndex = foundIndex;
    	}
    	
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		// The "list" setting picks the theme for the action bar, which also gets its up
    		// navigation enabled by the true argument.
    		String theme = settingsHelper.getSetting(this, "list");
    		
    		ThemeHelper.setupActionBar(actionBar, true, theme);
    		
    		if (this.activityIndex >= 0)
    			ThemeHelper.setActionBarTitle(actionBar, 
        			ThemeHelper.getActivityTitle(this, this.activityIndex));
    		else
    			ThemeHelper.setActionBarTitle(actionBar, 
    					getString(R.string.app_name));    		
    	}
    	
    	this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null)
			ImageLoader.setImage(this.backgroundImage, getResources(), 
					R.drawable.podcast13942_background_image);
	    
	    View backgroundFrosting = findViewById(R.id.background_frosting);
	    
	    if (backgroundFrosting != null)
	    	backgroundFrosting.setBackgroundColor(0x7f333333);
    	
	    // If the screen is being redrawn (e.g. due to rotation), restore the track that we had
	    // been displaying, so that we do not lose position.
	    
    	if (savedInstanceState != null) {
    		// The saved index is loaded here only if a playlist is already present; otherwise
    		// onStart loads it once the playlist is fetched.
    		this.currentTrackIndex = savedInstanceState.getInt("Track");    		
    		if ((this.playlist != null) &&
    				(this.currentTrackIndex != -1))
    			loadTrack(this.currentTrackIndex);    			
    	}
    	
    	// Intent loading here requires a playlist that is already set and no restored track, and
    	// it then re-fetches the playlist before loading.
    	if ((this.playlist != null) && 
    			(this.currentTrackIndex == -1)) {
	    	// Load the track requested by the intent.
	    	Intent intent = getIntent();
	    	
	    	if (intent != null) {
	    		// Uses the plain "TRACK_INDEX" key, not the prefixed key of the audio service's
	    		// intents; -1 means no track was requested.
	    		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	
	    		this.playlist = Podcast13942_PlaylistManager.getCurrentPlaylist();
    			loadTrack(newTrackIndex);
	    	}
    	}

    	ActivityHooks.onCreate(this);
    	
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	///////////////	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
	   		menu.setHeaderTitle(R.string.audio_context_menu_title);
	   	
			// Without a cache service or playlist, only the header title is shown.
			if ((this.cacheService == null) || (this.playlist == null))
				return;
    	
			AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
			boolean isDownloadable = (audioItem != null) && 
				(audioItem.isDownloadable());
		
			// Uncached downloadable items get download, cancel, stream, pause and stop entries.
			// Other items get play, pause and stop, which depend on the bound audio service.
			if (isDownloadable && !cacheService.isCached(getCurrentUri())) {
			   	if (downloadEnabled && this.canDownload(getCurrentUri())) {
				   	addMenuItem(menu, 11, 
              R.string.audio_context_menu_download_and_play);
				   	addMenuItem(menu, 12, 
              R.string.audio_context_menu_download);
				}		
			
				if (this.isQueuedOrDownloading(getCurrentUri())) {
			  		addMenuItem(menu, 13, 
			  			R.string.audio_context_menu_cancel_download);
				}    			
				
				String url = getCurrentUri();
				boolean showStream = false;
				if (cacheService != null) {
					CacheStatus status = cacheService.getStatus(url);
					// Stream is offered only when the item is not already streaming, downloading,
					// downloaded, playing or paused; NONE, for example, allows it.
					showStream = ((status != CacheStatus.STREAMING) &&
							(status != CacheStatus.DOWNLOADING) &&
							(status != CacheStatus.DOWNLOADED) &&
							(status != CacheStatus.PLAYING) &&
							(status != CacheStatus.PAUSED));
				}
        		        	
				if (showStream)
					addMenuItem(menu, 14, 
              R.string.audio_context_menu_stream);
				
			   // isServicePlayingCurrent checks audioService first, so the isPlaying call after it
			   // runs only with a bound service.
			   if ((isServicePlayingCurrent()) && (this.audioService.isPlaying()))
			    	addMenuItem(menu, 16, 
			    			R.string.audio_context_menu_pause);			   	
			   if ((isServicePlayingCurrent()) && 
				       ((this.audioService.isPlaying()) ||	
               (this.audioService.isPaused())))
            addMenuItem(menu, 17, 
              R.string.audio_context_menu_stop);
			}
			else if (this.audioService != null) {
		      if ((isServicePlayingCurrent() == false) ||
		      	(this.audioService.isPlaying() == false)) 
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
		      if ((isServicePlayingCurrent()) && (this.audioService.isPlaying()))
			    	  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	          if ((isServicePlayingCurrent()) && 
	              ((this.audioService.isPlaying()) ||	
		            (this.audioService.isPaused()))) {
			        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	          }
			}
			else {
			  // With audioService null, isServicePlayingCurrent is false, so the condition
			  // short-circuits before audioService is touched and Play is added.
			  if ((isServicePlayingCurrent() == false) || 
	      	(this.audioService.isPlaying() == false))
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			
			// Reads the cached seekBar field, not getSeekBar, and offers rewind only when the bar
			// is past 0.
			if ((this.seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			// Delete is offered for any cached item, whichever branch above ran.
			if (cacheService.isCached(getCurrentUri()))
			    addMenuItem(menu, 19, 
			    		R.string.audio_context_menu_delete);
		}
	}
	
	///////////////	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		// Dialog id 0 is built by DialogFactory; other ids go to the superclass.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	///////////////	
	// Called when the activity is created, to create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    		
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    		
    	// The item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them
    	// later.
    	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	this.downloadItem = menu.findItem(R.id.download);
    	this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	this.deleteItem = menu.findItem(R.id.delete);
    		
    	if (this.shareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
    		
	    	if (item != null) {
	    		// The share provider is initialized programmatically
	    		ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
	    		
	    		if (shareActionProvider != null) {
					// Share choices are remembered in this history file by the provider.
					shareActionProvider.setShareHistoryFileName("share_history.xml");

	    			// The shared text: the track title with its details and URI
	    			String shareText = "";
	    			String title = getTitle().toString();
	   	    		
	   	    		if (this.playlist != null) {
	   	    			AudioItem trackItem = this.playlist.getItem(currentTrackIndex);
	   	    			
	   	    			if (trackItem != null) {
	   	    				String pubDate = trackItem.getPubDate();
	   	    				String author = trackItem.getAuthor();
	   	    				String subtitle = trackItem.getSubtitle();
	   	    				title = trackItem.getTitle();
	   	    				boolean hasAuthor = (author != null && (author.length() > 0));
	   	    				boolean hasSubtitle = (subtitle != null && (subtitle.length() > 0));
	   	    				boolean hasPubDate = (pubDate != null && (pubDate.length() > 0));

   	    				// The title is followed by details in parentheses, taken from the author,
   	    				// subtitle and parsed publication date. Without any of the three, the bare
   	    				// title is used.
   	    				if (hasAuthor || hasSubtitle || hasPubDate) {
		   	    				String titleWithDetails = title + " (";
		   	    				if (hasAuthor) {
		   	    					titleWithDetails += author;
			   	    				if (hasSubtitle) {
			   	    					titleWithDetails += ", " + subtitle;
			   	    				}
			   	    				if (hasPubDate) {
			   	    					Date date = DateParser.parse(pubDate);
			   	    					if (date != null) {
			   	        				titleWithDetails += ", " + 
			   	        				android.text.format.DateUtils.formatDateTime(this, date.getTime(), 
			   	        						android.text.format.DateUtils.FORMAT_ABBREV_ALL | 
			   	        						android.text.format.DateUtils.FORMAT_SHOW_DATE);			   	    						
			   	    					}
			   	    				}
		   	    				}
		   	    				else if (hasSubtitle) {
		   	    					titleWithDetails += subtitle;
		   	    					if (hasPubDate) {
		   	    						Date date = DateParser.parse(pubDate);
		   	    						if (date != null) {
			   	        				titleWithDetails += ", " + 
			   	        				android.text.format.DateUtils.formatDateTime(this, date.getTime(), 
			   	        						android.text.format.DateUtils.FORMAT_ABBREV_ALL | 
			   	        						android.text.format.DateUtils.FORMAT_SHOW_DATE);	   	    							
		   	    						}
		   	    					}
		   	    				}
		   	    				if (hasPubDate) {
		   	    					Date date = DateParser.parse(pubDate);
		   	    					if (date != null) {
		   	    						titleWithDetails += android.text.format.DateUtils.formatDateTime(this,  date.getTime(), 
		   	    								android.text.format.DateUtils.FORMAT_ABBREV_ALL | 
		   	    								android.text.format.DateUtils.FORMAT_SHOW_DATE);
		   	    					}
		   	    				}
		   	    				
		   	    				titleWithDetails += ")";
		   	    				title = titleWithDetails;
	   	    				}
	   		      		// A space separates the title from the item's URI, for example "Title
	   		      		// (details) " followed by the URI.
	   		      		title += " ";	
	   		       	shareText = title + trackItem.getUri();
	   	    			}
	   	    		}
	   	    		else
	   	    			shareText = title;
	    			
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    			shareIntent.setType("text/plain");
	    			
	    			// The shared text is wrapped in the listening_to string.
	    			shareIntent.putExtra(Intent.EXTRA_TEXT, 
								getString(R.string.listening_to, shareText));
	    				
	    			// Set the share Intent
	    			shareActionProvider.setShareIntent(shareIntent);
	    		}
	    	}
    		}
	    	else
    			menu.removeItem(R.id.share);
    		
    	// The common items are added after this screen's own items.
    	ThemeHelper.inflateCommonMenu(inflater, menu, true);
    	return super.onCreateOptionsMenu(menu);
    }
	
	///////////////	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		// Clearing the drawables stops the destroyed view from holding the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	///////////////	
	/**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	
    	if (intent != null) {
    		setIntent(intent);
    		
    		// A null playlist from the manager keeps the current one; an index of -1 keeps the
    		// shown track.
    		Playlist currentPlaylist = Podcast13942_PlaylistManager.getCurrentPlaylist();
    		
    		if (currentPlaylist != null) {
    			this.playlist = currentPlaylist;
    		}
    		
    		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		
    		if (newTrackIndex != -1)
    			loadTrack(newTrackIndex);
    	}    	
    }

	///////////////	
	// Options menu item handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
            // if preferences selected, show preferences screen
	    		case R.id.preferences:
	    			Intent intent = new Intent(this, PodcastPreferences.class);
		      	startActivity(intent);
		      	result = true;
		      	break;
        

	    		case R.id.download:
	    			// Download without playback, through the bound cache or a DOWNLOAD intent with
	    			// AUTOPLAY false when it is unbound.
	    			if (this.cacheService != null)
	    				this.cacheService.download(getCurrentUri(), false, false);
	    			else {
	    				Intent downloadIntent = new Intent("com.bridarix.maha.AudioCache.action.DOWNLOAD", null,
	    						getApplicationContext(), AudioCacheService.class);
	    				downloadIntent.putExtra("com.bridarix.maha.extra.FROM_URI", getCurrentUri());
	    				downloadIntent.putExtra("com.bridarix.maha.extra.AUTOPLAY", false);
	    				startService(downloadIntent);   				
	    			}   			
		   			result = true;
		   			break;
			    case R.id.cancel_download:
			    	if (this.cacheService != null)
			    		this.cacheService.cancelDownload(getCurrentUri());
			    	result = true;
			    	break;
			    case R.id.goto_current_track:
	            // Jumps to the playlist's current index; -1 there means no current track, and a
	            // toast says so.
	            if (playlist != null) {
	                int index = playlist.getCurrentIndex();
	                if (index != -1) {
	                	loadTrack(index);
	                }
	                else {
	                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                }
	            }
	            else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	            result = true;
	            break;
			    case R.id.stop:
		         	// Stop is sent only when the service plays this playlist.
		         	if (isServicePlayingPlaylist()) {
	        	   	Intent stopIntent = new Intent("com.bridarix.maha.audio.action.STOP", null,
	          		getApplicationContext(), AudioService.class);
	   					
	          		startService(stopIntent);
		         	}
		         	result = true;
		         	break;
			    // Rewinds the service to 0 and clears the stored progress of the playlist's first
			    // item. The seek bar is reset only when the service is on the shown track.
			    case R.id.rewind:
	    			if (isServicePlayingPlaylist()) {
	    				this.audioService.seekTo(0);
	    					
	    				if ((this.cacheService != null) && (this.playlist != null)) {
			    			AudioItem firstItem = this.playlist.getFirstItem();
			    			if (firstItem != null)
			    				this.cacheService.setProgress(firstItem.getUri(), 0);
	    				}
	    					
	    				if ((getSeekBar() != null) && (isServicePlayingCurrent())) {
	    					this.seekBar.setProgress(0);
	    					setCurrentTimeText("0:00");
	    				}
	    			}
		    		result = true;
		    		break;
			    case R.id.delete:
	    			if (this.cacheService != null)
	    				this.cacheService.deleteCachedFile(getCurrentUri());
	    			else {
	    				Intent deleteIntent = new Intent("com.bridarix.maha.AudioCache.action.DELETE", null,
	    						getApplicationContext(), AudioCacheService.class);
	    				deleteIntent.putExtra("com.bridarix.maha.extra.FROM_URI", getCurrentUri());
	    				startService(deleteIntent);   				
	    			}   			
	   			result = true;
	   			break;
			    default:
			    		// Returns false only when neither the common menu handler nor the
			    		// superclass handles the item.
			    		if (!ThemeHelper.handleMenuItem(this, item) && 
	    				!super.onOptionsItemSelected(item))
			    			return false;
		      	result = true;
			    	break;
        }
        
        return result;

	}

  ///////////////
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
	}

    ///////////////
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    }

	///////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;
		
		// Recomputes the go-to item from the playlist's current index; without a playlist or bound
		// service it is hidden.
		if (gotoCurrentTrackItem != null) {
			if ((this.playlist != null) && (this.audioService != null)) {
				boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
		    	gotoCurrentTrackItem.setVisible((playingThisList) && (currentIndex != -1) && 
		    			(currentIndex != currentTrackIndex));
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
    	}
    	
    	// Unlike updateMenuItems, this also honours downloadEnabled, and shows cancel for both
    	// queued and downloading items.
    	if (downloadEnabled && (this.cacheService != null) && (playlist != null)) {
    		String uri = getCurrentUri();
			AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
    		boolean downloadAvailable = ((currentAudioItem != null) && 
    				currentAudioItem.isDownloadable() && (!cacheService.isCached(uri)));
    		
    		if (this.downloadItem != null)
    			this.downloadItem.setVisible((downloadAvailable && canDownload(uri)));		
    		if (this.cancelDownloadItem != null)
    			this.cancelDownloadItem.setVisible((downloadAvailable && isQueuedOrDownloading(uri)));
    		if (this.deleteItem != null)
    			this.deleteItem.setVisible((downloadAvailable && cacheService.isCached(getCurrentUri())));
    	}
    	else {
    		if (this.downloadItem != null)
    			this.downloadItem.setVisible(false);
    		if (this.cancelDownloadItem != null)
    			this.cancelDownloadItem.setVisible(false);
    		if (this.deleteItem != null)
    			this.deleteItem.setVisible(false);	
    	}
    	
    	// The non-short-circuit & calls the superclass in every case before combining the results.
    	return super.onPrepareOptionsMenu(menu) & result;
  }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	///////////////
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Restored in onCreate, so rotation keeps the shown track.
		outState.putInt("Track", currentTrackIndex);
	}

	///////////////
	// Loads the track, binds the services and registers the receivers
	@Override
	protected void onStart() {
		Intent intent;
		
		super.onStart();
		ActivityHooks.onStart(this);

		// The playlist is fetched only once; later starts keep the instance already held.
		if ((this.playlist == null)) {
			this.playlist = Podcast13942_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrackIndex != -1)
				loadTrack(currentTrackIndex);
			else {
				// No track yet; check if a track was requested in the extra.
		    	intent = getIntent();
		    	
		    	if (intent != null) {
		    		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		    		if (newTrackIndex != -1)
		    			loadTrack(newTrackIndex);
		    	}
			}

		}
		
		// Re-read on every start, so a changed preference applies to the next Play tap.
		this.defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this); 
      
	  // Bind to the AudioService if needed
      if (!this.serviceBound && !this.serviceBindRequested) {
			// The requested flag stops a second bind while the first connection is pending;
			// startAudioIntent sets the same flag.
			this.serviceBindRequested = true;
			
			intent = new Intent("com.bridarix.maha.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The same player type 2 that startPlayback sets and the state receiver filters on.
			intent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Bind to the CacheService if needed
		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			// Mirrors the audio binding with its own pair of flags, which onStop clears together.
			this.cacheBindRequested = true;
						
			intent = new Intent("com.bridarix.maha.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE);
		}
    
		// Listen for playback state change broadcasts from the audio service
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bridarix.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bridarix.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.bridarix.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.bridarix.maha.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);				
			this.audioServiceReceiver = new Podcast13942_Episode$AudioServiceReceiver(this);
			// onStop nulls each receiver after unregistering it, so every start registers fresh
			// ones.
			if (this.audioServiceReceiver != null)
				registerReceiver(this.audioServiceReceiver, filter);    	
		}
		
		// Listen for file download events from the file downloader
		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bridarix.maha.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bridarix.maha.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.bridarix.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bridarix.maha.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);				
			this.fileDownloaderReceiver = new Podcast13942_Episode$FileDownloaderReceiver(this);
			if (this.fileDownloaderReceiver != null)
				registerReceiver(this.fileDownloaderReceiver, filter);    	
		}
		
		// Listen for audio cache broadcasts
		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bridarix.maha.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.ERROR");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.bridarix.maha.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);				
			this.cacheReceiver = new Podcast13942_Episode$AudioCacheServiceReceiver(this);
			if (this.cacheReceiver != null)
				registerReceiver(this.cacheReceiver, filter);    	
		}

		// Does nothing while audioService is null; onServiceConnected calls it again once the
		// binding arrives.
		updateSeekBar();	
	}
	
	///////////////	
	// Called when the activity is stopped.  Saves the cache, unbinds the
	// services and unregisters the receivers.
	@Override
	protected void onStop() {
		super.onStop();
				
		// Saved under the file name that the cache receiver's LOADED branch matches, through the
		// bound service or a SAVE_CACHE intent.
		if (this.cacheService != null)
			this.cacheService.saveCache("Podcast13942_cache.dat");
		else {
    		Intent saveCacheIntent = new Intent("com.bridarix.maha.AudioCache.action.SAVE_CACHE", null,
    				getApplicationContext(), AudioCacheService.class);
    		saveCacheIntent.putExtra("com.bridarix.maha.extra.FILENAME", "Podcast13942_cache.dat");
    		startService(saveCacheIntent);   				
		}
		
		// A binding still waiting for its connection is unbound too. The requested flags are
		// cleared together with the bound flags, so the next onStart binds again.
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
			this.audioService = null;
		}
		
		if (this.cacheServiceBound || this.cacheBindRequested) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.cacheService = null;
		}
		
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.fileDownloaderReceiver != null) {
			unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		
		if (this.cacheReceiver != null) {
			unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		
		// Cleared so the views are found again lazily after the next start.
		this.statusText = null;
		this.seekBar = null;
		
		ActivityHooks.onActivityStop(this);
	}
}
