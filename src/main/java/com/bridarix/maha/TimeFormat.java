package com.bridarix.maha;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times, durations and download progress.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * A position in ms as "m:ss", or "h:mm:ss" from an hour on; a negative position is "0:00".
	 */
	public static String formatMillis(int millis) {
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	/**
	 * A duration in seconds as "m:ss", or "h:mm:ss" from an hour on.
	 */
	public static String formatDuration(int seconds) {
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * How far into the duration the position is, in whole percent: 90 of 300 seconds is "30%".
	 */
	public static String formatPercent(int seconds, int durationSeconds) {
		return (int) (100L * seconds / durationSeconds) + "%";
	}

	/**
	 * The format filled with the downloaded and the total size as short readable sizes.
	 */
	public static CharSequence formatProgress(Context context, long bytes, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, total));
	}

	public static CharSequence formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in KiB, so that a progress bar's int holds any file size.
	 */
	public static int toProgress(long bytes) {
		return (int) (bytes / 1024);
	}
}
