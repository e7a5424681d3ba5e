/*
 * Receives the audio service binding for the Radio116237 screen, stores the service and the bound
 * flag on it, and refreshes the playback display. On connect it reconciles playlists: a missing or
 * empty service playlist is replaced with the screen's, while a matching one is adopted by the
 * screen and its list adapter. Any pending auto-scroll is then performed once and cleared.
 */
package com.bridarix.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
    final Radio116237 activity;
    AudioServiceConnection(final Radio116237 activity) {
        this.activity = activity;
    }
    
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
        this.activity.serviceBound = true;
        this.activity.refreshPlaybackUi();
        // The paused-state display is applied after the general refresh, and only when the service
        // is paused on this screen's playlist.
        if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            Radio116237.showPausedState(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.setPlayMode(3);
                this.activity.audioService.setPlaybackOption(Radio116237.getPlaybackOption());
            }
            else if (this.activity.playlist.matches(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.setPlayMode(3);
                this.activity.audioService.setPlaybackOption(Radio116237.getPlaybackOption());
                final PlaylistRowAdapter adapter = (PlaylistRowAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // The scroll runs only inside the playlist branch, so it stays pending while the
            // screen has no playlist.
            if (this.activity.autoScrollPending) {
                Radio116237.scrollToCurrentTrack(this.activity);
                Radio116237.clearAutoScroll(this.activity);
            }
        }
    }
    
    /**
     * Only the flag is cleared; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        this.activity.serviceBound = false;
    }
}
