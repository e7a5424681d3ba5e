package com.bridarix.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

///////////////
// Receives notifications about audio playback from the AudioService.
public class Podcast13942_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast13942_Episode episode;
	
	public Podcast13942_Episode$AudioServiceReceiver(Podcast13942_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.bridarix.maha.broadcast.STATE_CHANGED".equals(action)) {
			// Updates the buttons, timer and status text for the new state,
			// if the state is about this activity's track.
			String stateString = intent.getStringExtra("com.bridarix.maha.extra.STATE");
			int playerType = intent.getIntExtra("com.bridarix.maha.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.bridarix.maha.extra.CURRENT_ITEM");
			
			// The state is applied only for player type 2, when the playlist's current index is
			// the shown track and the broadcast item is the playlist's current item. Any other
			// broadcast shows this track as not playing at position 0 and returns.
			if (!((playerType == 2) && 
					(episode.playlist != null) && (currentItem != null) &&
					(episode.playlist.getCurrentIndex() == episode.currentTrackIndex) && 
					(currentItem.isSameAs(episode.playlist.getCurrentItem())))) {		
				episode.resetProgress();						
				episode.updatePlayPauseButtons(false);
				episode.startTimer();
				return;
			}
			
			// stateString must name a PlaybackState constant; a null or unknown name makes valueOf
			// throw.
			PlaybackState state = PlaybackState.valueOf(stateString);
			episode.updatePlayPauseButtons(state == PlaybackState.Playing);
    		
			if (state == PlaybackState.Playing) {
				episode.updateSeekBar();			
				episode.startTimer();
				
				// Prefer the status the cache service knows for the current item.
 				CacheStatus status = episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING);
    				
				episode.setStatusText(status);
			}
			else if (state == PlaybackState.Paused) {
				episode.stopTimer();
				episode.setStatusText(CacheStatus.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {					
				episode.resetProgress();					
				episode.startTimer();
    				
				CacheStatus status = episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED);
				episode.setStatusText(status);					
			}
			else if (state == PlaybackState.Preparing) {
				episode.startTimer();
				if (episode.playlist != null) {							
					AudioItem audioItem = episode.playlist.getItem(episode.currentTrackIndex);
					if ((audioItem != null) && (audioItem.isDownloadable())
							&& (episode.cacheService == null || 
							!episode.cacheService.isCached(audioItem.getUri())))
						episode.showStatus(episode.getString(R.string.buffering));
				}
			}
    		
			// The go-to-current-track item is updated only on Playing.
			if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
				episode.updateGotoCurrentTrackItem();
		}
		else if ("com.bridarix.maha.broadcast.POSITION_CHANGED".equals(action)) {
			// The service changed the position; if this activity
			// shows that file, then update the seek bar.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FILE");
			if (episode.isCurrentUri(uri)) {
				// A missing extra reads as 0. The offset goes to the seek bar and to the cache, so
				// loadTrack can restore it later.
				int offset = intent.getIntExtra("com.bridarix.maha.extra.SEEK_POSITION", 0);
						
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(offset);
					episode.setCurrentTimeText(TimeFormat.formatMillis(offset));
				}
						
				if (episode.cacheService != null)
					episode.cacheService.setProgress(uri, offset);
			}
		}
		else if ("com.bridarix.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		}
		else if ("com.bridarix.maha.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrackIndex = intent.getIntExtra("com.bridarix.maha.extra.TRACK_INDEX",
								-1);
			// A broadcast for the track already shown is ignored.
			if (newTrackIndex != episode.currentTrackIndex)
				episode.loadTrack(newTrackIndex);
		}   				
		else if ("com.bridarix.maha.broadcast.ERROR".equals(action)) {
			// Shows the error status for the file that is currently
			// displayed by this activity instance.
			if (episode.audioService != null) {
				// Shown only while bound; this broadcast is not checked against the shown URI.
				episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}
}
