package com.bridarix.maha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shared set-up of the screens' action bars, themes and common menu.
 */
public final class ThemeHelper {

	/**
	 * The common menu's section items, in the order of R.array.activity_000_classes.
	 */
	private static final int[] SECTION_ITEMS = { R.id.activity_000_podcast, R.id.activity_000_radio };

	private ThemeHelper() {
	}

	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setActionBarTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * The theme the manifest gives the app.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * backgroundColor is a stored "#rrggbb" setting; null keeps the theme's action bar background.
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String backgroundColor) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (backgroundColor != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
		}
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		if (themeId != 0) {
			activity.setTheme(themeId);
		}
		applyActionBarTheme(actionBar, themeId);
	}

	/**
	 * The action bar takes its style from the activity's theme; there is nothing to restyle here.
	 */
	public static void applyActionBarTheme(ActionBar actionBar, int themeId) {
	}

	public static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	public static String getActivityTitle(Context context, int activityIndex) {
		return context.getResources().getStringArray(R.array.activity_000_titles)[activityIndex];
	}

	/**
	 * Adds the app's sections, one item for each entry of R.array.activity_000_classes.
	 */
	public static void inflateCommonMenu(MenuInflater inflater, Menu menu, boolean showSections) {
		if (showSections) {
			inflater.inflate(R.menu.common_menu, menu);
		}
	}

	/**
	 * Home goes back; a section item starts its activity, or brings it back to the top of the
	 * task. Returns false for any other item.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		for (int index = 0; index < SECTION_ITEMS.length; index++) {
			if (item.getItemId() == SECTION_ITEMS[index]) {
				String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
				Intent intent = new Intent();
				intent.setClassName(activity, activity.getPackageName() + "." + classNames[index]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				return true;
			}
		}
		return false;
	}
}
