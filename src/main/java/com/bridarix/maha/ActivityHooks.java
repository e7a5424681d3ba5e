package com.bridarix.maha;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks every screen calls at the steps of its life cycle. The app keeps no state across screens,
 * so the life-cycle hooks have nothing to do; they stay as the screens' common place for it.
 */
public final class ActivityHooks {

	private ActivityHooks() {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	/**
	 * The screen leaves the foreground; the app keeps no state across screens to release here.
	 */
	public static void onActivityStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	/**
	 * The content layout holds the screen's own views only; nothing is added to it.
	 */
	public static void setupContentLayout(Activity activity, LinearLayout contentLayout) {
	}

	/**
	 * Starts a screen through the runnable that holds its intent.
	 */
	public static void launch(Activity activity, LaunchRunnable launch) {
		launch.run();
	}
}
