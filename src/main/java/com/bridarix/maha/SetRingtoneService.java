package com.bridarix.maha;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's file (from the app's assets under the playlist's folder, or a local file) into
 * the public ringtone, notification or alarm folder and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.bridarix.maha.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.bridarix.maha.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.bridarix.maha.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.bridarix.maha.SetRingtoneService.ERROR";
		try {
			String uri = item.getUri();
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
					? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			File file = new File(dir, new File(uri).getName());
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri)
					: new FileInputStream(Uri.parse(uri).getPath());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
			action = "com.bridarix.maha.SetRingtoneService.RINGTONE_SET";
		} catch (Exception e) {
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
