package com.bridarix.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for the file in savingFile. Saved, cancelled and error all go on
 * to load the file queued by playAudio, so a failed save does not block the switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
  final AudioCacheService service;
  
  public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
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
      if ((filename != null) && (filename.equals(this.service.savingFile)))
      {
        this.service.broadcastSaved(filename);
        this.service.saving = false;
        this.service.savingFile = "";
        if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
        {
          // loadCache clears pendingFile itself when it starts. Clearing it again also covers the
          // case where loadCache skipped because that file is already loading.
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
