package com.bridarix.maha;

import com.actionbarsherlock.app.ActionBar;

/**
 * Shared set-up of the screens' action bars, themes and common menu.
 */
public final class ThemeHelper {

	private ThemeHelper() {
	}

	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setActionBarTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}
}
