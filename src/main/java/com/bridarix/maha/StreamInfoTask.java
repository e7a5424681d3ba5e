package com.bridarix.maha;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener stats from its server's SHOUTcast-style stats page, 7.html,
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE. Any failure gives ListenerStats.empty().
 */
final class StreamInfoTask extends TrackInfoLoader<String, ListenerStats> {
	final MetadataCallback callback;

	StreamInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ListenerStats doInBackground(String... streamUris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();
			// The server sends its stats page only to a browser; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[1024];
				for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
					page.write(buffer, 0, count);
				}
			} finally {
				in.close();
				connection.disconnect();
			}
			String text = page.toString("UTF-8");
			String body = text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>"));
			// The song title is last and may itself hold commas.
			String[] fields = body.split(",", 7);
			return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (Exception e) {
			return ListenerStats.empty();
		}
	}

	@Override
	protected void onPostExecute(ListenerStats result) {
		callback.onMetadataResult(result);
	}
}
