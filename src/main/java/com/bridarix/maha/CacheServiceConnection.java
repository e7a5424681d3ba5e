package com.bridarix.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps serviceRunning in step with the cache service binding.
 */
final class CacheServiceConnection implements ServiceConnection
{
    final Radio116237 activity;
    CacheServiceConnection(final Radio116237 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.activity.serviceRunning = true;
        // Playback of the named cache file starts as soon as the binding exists.
        this.activity.audioCacheService.playAudio("Radio116237_cache.dat");
        Radio116237.getPlaybackOption();
    }

    public final void onServiceDisconnected(final ComponentName name) {
        this.activity.serviceRunning = false;
        // The flag is cleared before the activity's disconnect handling runs.
        Radio116237.onCacheServiceDisconnected(this.activity);
        Radio116237.getPlaybackOption();
    }
}
