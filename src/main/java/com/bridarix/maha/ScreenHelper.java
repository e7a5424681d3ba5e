package com.bridarix.maha;

import android.app.Activity;

/**
 * Screen settings for an activity. The app stores none (orientation and the like come from the
 * manifest), so there is nothing to apply.
 */
public final class ScreenHelper {

	private ScreenHelper() {
	}

	public static void applySettings(Activity activity) {
	}
}
