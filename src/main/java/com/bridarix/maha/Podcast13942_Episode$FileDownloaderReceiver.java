/*
 * Updates the episode screen from file-downloader broadcasts about the track it shows. While
 * downloading it shows progress text and sizes the progress bar; when a download is cancelled or
 * fails, it shows that status and hides the bar. Each branch first checks the FROM_URI extra
 * against episode.getCurrentUri() and ignores other files. Each branch then refreshes the menu
 * items, so the download, cancel and delete entries follow the new state.
 */
package com.bridarix.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

///////////////
// Receives notifications about a file downloaded from the FileDownloader
public class Podcast13942_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The screen whose status line, progress bar and menu this receiver drives; it is set once in
	 * the constructor.
	 */
	final Podcast13942_Episode episode;
	
	public Podcast13942_Episode$FileDownloaderReceiver(Podcast13942_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.bridarix.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
			// Updates the progress bar and status text for the current file.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");							
			if ((uri != null) && (uri.length() > 0) && 
				(uri.equals(episode.getCurrentUri()))) {

				long bytesDownloaded = intent.getLongExtra("com.bridarix.maha.extra.PROGRESS_BYTES", 0);

				long totalSize = intent.getLongExtra("com.bridarix.maha.extra.TOTAL_BYTES", 0);
				
				// With a known total, the text reads bytes of total and the bar is sized to match.
				// A total of 0 or less shows only the byte count and leaves the bar as it was.
				if (totalSize > 0) {
					CharSequence downloadText = TimeFormat.formatProgress(context, 
						bytesDownloaded, totalSize, 
						context.getString(R.string.downloading_x_of_y_bytesize));
					episode.showStatus(downloadText.toString());
								
   				// Both counts go through the same TimeFormat.toProgress conversion, so the max and
   				// the progress share one int scale for the ProgressBar.
   				int position = TimeFormat.toProgress(bytesDownloaded);
					int duration = TimeFormat.toProgress(totalSize);
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(duration);
						episode.downloadProgress.setProgress(position);
						// The bar stays visible while the converted position is below the
						// converted total. Once the two are equal, for example at the last
						// PROGRESS broadcast of a finished file, it hides itself.
						episode.downloadProgress.setVisibility((position < duration) ? 
							View.VISIBLE : View.GONE);
					}
				}
				else {
					CharSequence downloadText = TimeFormat.formatProgress(context, bytesDownloaded, 
						context.getString(R.string.downloading_x_bytesize));
					episode.showStatus(downloadText.toString());
				}

				episode.updateMenuItems();
			}
		}
		else if ("com.bridarix.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// Updates the status text for the current file, if its download
			// was cancelled.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");							
			if ((uri != null) && (uri.length() > 0) && 
				(uri.equals(episode.getCurrentUri()))) {

				episode.setStatusText(CacheStatus.CANCELLED);
				
				// The bar is found lazily here as in the progress branch, so it is hidden even if
				// no PROGRESS broadcast ever reached this screen.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		}
		else if ("com.bridarix.maha.FileDownloader.broadcast.ERROR".equals(action)) {
			// Updates the status text for the current file, if its download
			// failed.
			String uri = intent.getStringExtra("com.bridarix.maha.extra.FROM_URI");							
			if ((uri != null) && (uri.length() > 0) && 
				(uri.equals(episode.getCurrentUri()))) {
				String errorMessage = intent.getStringExtra("com.bridarix.maha.extra.ERROR_MESSAGE");

				// A non-empty message is shown inside the error_message string; otherwise the
				// generic ERROR label is shown. After that the bar is hidden.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					episode.showStatus(context.getString(R.string.error_message, errorMessage));
				}
				else
					episode.setStatusText(CacheStatus.ERROR);				
				
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		}
	}
}
