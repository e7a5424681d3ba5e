package com.bridarix.maha;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's stored settings by key.
 */
public class SettingsHelper {

	/**
	 * The stored string for key in the default preferences; null when none is stored.
	 */
	public String getSetting(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
