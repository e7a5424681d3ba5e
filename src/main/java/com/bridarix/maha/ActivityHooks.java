package com.bridarix.maha;

import android.app.Activity;

/**
 * Hooks every screen calls at the steps of its life cycle.
 */
public final class ActivityHooks {

	private ActivityHooks() {
	}

	/**
	 * The screen leaves the foreground; the app keeps no state across screens to release here.
	 */
	public static void onActivityStop(Activity activity) {
	}
}
