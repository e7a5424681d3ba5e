/*
 * Turns audio-cache broadcasts into screen updates for the episode screen it was built with. Most
 * actions are matched to the shown track by comparing the broadcast's FROM_URI or FILE extra with
 * episode.getCurrentUri(), so events about other items are dropped; LOADED is matched on the cache
 * file name instead. Depending on the action it refreshes the status text, the download progress
 * bar and the menu items. When a download finishes with the AUTOPLAY extra set, it records PLAYING
 * in the cache service and starts the audio service on the current track; without that extra it
 * records DOWNLOADED.
 */
package com.bridarix.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast13942_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose package-private fields and helpers every branch reads and writes; it is set
	 * once in the constructor.
	 */
	final Podcast13942_Episode episode;
	
	public Podcast13942_Episode$AudioCacheServiceReceiver(Podcast13942_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();				
		if ("com.bridarix.maha.AudioCache.broadcast.LOADED".equals(action)) {
			// The audio cache has finished loading the given cache file.
			String filename = intent.getStringExtra("com.bridarix.maha.extra.FILENAME");
			
			// Only this podcast's cache file shows the current track's status and refreshes the menu.
			if (filename != null && (filename.equals("Podcast13942_cache.dat"))) {
				// Loading the cache file can change the stored status of any item, so the status
				// of the shown URI is read again. updateStatusFor does nothing while the cache
				// service is unbound.
				episode.updateStatusFor(episode.getCurrentUri());
				episode.updateMenuItems();
			}
		}
		else if ("com.bridarix.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			// The audio cache has started downloading the item specified by
			// the FROM_URI extra.							
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
							
			// Only the menu is refreshed here, so that the cancel-download item can appear for the
			// DOWNLOADING status; the status text is left as it is.
			if ((uri != null) && (uri.length() > 0) &&			
					(uri.equals(episode.getCurrentUri())))	
				episode.updateMenuItems();
		}
		else if ("com.bridarix.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.bridarix.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// The audio cache has downloaded the item specified by
			// the FROM_URI extra.  If autoPlay was requested, start playback of 
			// the downloaded file.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
							
			if ((uri != null) && (uri.length() > 0) &&			
					(uri.equals(episode.getCurrentUri())))
			{
				// The bar is found lazily and kept on the screen, shared with the file downloader
				// receiver. A layout without it leaves the field null, and the hide step is
				// skipped.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
								
				// With autoplay, PLAYING is shown and stored before the play intent goes out.
				// Without it, the same store is done with DOWNLOADED.
				if (intent.getBooleanExtra("com.bridarix.maha.extra.AUTOPLAY", false)) {
		    		Intent playIntent = new Intent("com.bridarix.maha.audio.action.PLAY", null,
		    				episode.getApplicationContext(), AudioService.class);
		    		episode.setStatusText(CacheStatus.PLAYING);
		    		
    				if ((uri != null) && (episode.cacheService != null) && 
    						(episode.playlist != null)) {
    					// The offset is the bound audio service's current position, or -1 while it
    					// is unbound. A real position goes to setItemStatus together with the URI;
    					// -1 falls back to setStatus by URI alone.
    					int offset = (episode.audioService != null) ? 
    							episode.audioService.getPosition() : -1;
    				
    					if (offset != -1)
    						episode.cacheService.setItemStatus(uri, offset, CacheStatus.PLAYING);
    					else
    						episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
    				}
    				
		    		// Player type 2 is the value this screen passes whenever it starts or binds
		    		// the audio service, and AudioServiceReceiver applies state broadcasts only
		    		// for that type.
		    		playIntent.putExtra("com.bridarix.maha.extra.TRACK_INDEX", episode.currentTrackIndex);
    				playIntent.putExtra("com.bridarix.maha.extra.PLAYER_TYPE", 2);
						episode.startAudioIntent(playIntent);    		

				}
				else {
					episode.setStatusText(CacheStatus.DOWNLOADED);
					
    				if ((uri != null) && (episode.cacheService != null) && 
    						(episode.playlist != null)) {
    					int offset = (episode.audioService != null) ? 
    							episode.audioService.getPosition() : -1;
    				
    					if (offset != -1)
    						episode.cacheService.setItemStatus(uri, offset, CacheStatus.DOWNLOADED);
    					else
    						episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
    				}					
				}
			}
		}
		else if ("com.bridarix.maha.AudioCache.broadcast.DELETED".equals(action)) {
			// The audio cache has deleted the file downloaded for an item.
			String fromUri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
							
			if ((fromUri != null) && (fromUri.length() > 0) &&			
					(fromUri.equals(episode.getCurrentUri())))
			{
				// The deleted notice goes into the status line, and a ClearStatusTask is posted to
				// run 4500 ms later; without a handler no task is posted. The toast is shown in
				// either case.
				episode.showStatus(context.getString(R.string.status_deleted));
				if (episode.handler != null)
      			episode.handler.postDelayed(new ClearStatusTask(this), 4500);
				Toast.makeText(episode, 
						context.getString(R.string.downloaded_file_deleted), 
						Toast.LENGTH_LONG).show();
			}
		}
  	else if ("com.bridarix.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
			// The audio cache has cancelled a download.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0) &&			
				(uri.equals(episode.getCurrentUri()))) {
				episode.setStatusText(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
   	}
		else if ("com.bridarix.maha.AudioCache.broadcast.ERROR".equals(action)) {
			// The audio cache failed downloading the requested item.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0) &&		
				(uri.equals(episode.getCurrentUri()))) {
				String errorMessage = intent.getStringExtra("com.bridarix.maha.extra.ERROR_MESSAGE");

				// A non-empty message is shown inside the error_message string; a missing or empty
				// one falls back to the generic ERROR label.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.showStatus(context.getString(R.string.error_message, errorMessage));
				}
				else
					episode.setStatusText(CacheStatus.ERROR);
				episode.updateMenuItems();
			}
		}
		else if ("com.bridarix.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Updates the status text to reflect the status for the file
			// that is currently displayed by this activity instance.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FILE");
			if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri()))) {
				String statusString = intent.getStringExtra("com.bridarix.maha.extra.STATUS");
				
				if (statusString != null) {
					// valueOf throws IllegalArgumentException unless the STATUS extra is exactly
					// the name of a CacheStatus constant.
					CacheStatus status = CacheStatus.valueOf(statusString);
					episode.setStatusText(status);                			
					episode.updateMenuItems();
				}
			}
		}
	}
}
