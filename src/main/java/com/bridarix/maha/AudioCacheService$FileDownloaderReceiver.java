package com.bridarix.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into cache status and rebroadcasts it under the service's
 * actions.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
  final AudioCacheService service;
  
  public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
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
      // Only uris already in the map, which download puts there, are updated. Others are ignored.
      if ((uri != null) && (uri.length() > 0) && (this.service.cache.contains(uri)))
      {
        String path = intent.getStringExtra("com.bridarix.maha.extra.TO_PATH");
        this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
        this.service.broadcastDownloading(uri, path);
      }
    }
    if ("com.bridarix.maha.FileDownloader.broadcast.DOWNLOADED".equals(action))
    {
      String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (this.service.cache.contains(uri)))
      {
        String path = intent.getStringExtra("com.bridarix.maha.extra.TO_PATH");
        // The cached flag and DOWNLOADED status are set before the broadcast goes out.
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
        // A cancel only updates the status. No broadcast is sent for it.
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
