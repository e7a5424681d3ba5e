package com.bridarix.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps cacheServiceBound in step with the cache service binding.
 */
final class CacheServiceConnection implements ServiceConnection
{
    final Radio116237 activity;
    CacheServiceConnection(final Radio116237 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.activity.cacheServiceBound = true;
        // The service switches to the screen's cache file as soon as the binding exists.
        this.activity.audioCacheService.switchCacheFile("Radio116237_cache.dat");
    }

    public final void onServiceDisconnected(final ComponentName name) {
        this.activity.cacheServiceBound = false;
        // The flag is cleared before the activity's disconnect handling runs.
        Radio116237.onCacheServiceDisconnected(this.activity);
    }
}
