package com.bridarix.maha;

import android.content.Context;
import android.content.Intent;

/**
 * The share menu item's provider: ActionBarSherlock's, under the names the screens call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	public void a(String shareHistoryFileName) {
		setShareHistoryFileName(shareHistoryFileName);
	}

	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
