package com.bridarix.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Only broadcasts naming the file in loadingFile are acted on,
 * so results for an older or replaced load are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;
  
  public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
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
        // The loaded map replaces the service's map entirely, so the listener has to be attached
        // again to the new instance below.
        this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.bridarix.maha.extra.AUDIO_CACHE"));
        if (filename.equals(this.service.pendingFile)) {
          this.service.pendingFile = "";
        }
        this.service.cache.setCallback(new CacheLoaderListener(this));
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
