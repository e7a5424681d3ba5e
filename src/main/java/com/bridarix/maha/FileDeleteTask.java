package com.bridarix.maha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback how it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (deleted) {
			callback.onDeleted();
		}
		else {
			callback.onError();
		}
	}
}
