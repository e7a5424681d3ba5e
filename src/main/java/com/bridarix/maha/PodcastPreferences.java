/*
 * A settings screen for the podcast preferences loaded from XML, which keeps each list
 * preference's summary showing its chosen entry, plus a static accessor for the default play mode.
 * The change listener is registered in onResume and removed in onPause, so summaries update only
 * while the screen is in front; onResume refreshes the play-mode summary to catch changes made
 * while it was hidden.
 */
package com.bridarix.maha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences 
	extends SherlockPreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	/**
	 * Yields STREAM when no value is stored; a stored value is turned back into a constant with
	 * valueOf, so it must match a PlayMode constant name.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setDisplayOptions(actionBar, true, false);
			ThemeHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		
		// Same key that getDefaultPlayMode reads, so this list edits the value it returns.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only list preferences get their summary refreshed; changes to other keys are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		ActivityHooks.onActivityStop(this);
	}
	

}
