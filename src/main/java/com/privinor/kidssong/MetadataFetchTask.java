/*
 * Runs in the background through TrackInfoTask. It derives the status-page URL from the stream URL
 * and reads the page only up to the closing body tag. It then parses the comma list into a
 * TrackMetadata that deliver hands to the listener. Every failure, whether the request, the status
 * code or the parse, returns null.
 */
package com.privinor.kidssong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's server status from the SHOUTcast v1 status page 7.html on the stream's
 * host and port. The page holds one line inside its body: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title (which may itself hold
 * commas). The listener gets onMetadataRetrieved, or onError for a failed request or a page that
 * is not such a line.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	private static final int TIMEOUT_MILLIS = 15000;

	public MetadataFetchTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// The server answers a client without "Mozilla" in its User-Agent with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status but 200 counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator between them.
					page.append(line);
					// Stops at the closing tag rather than reading on to the end of the
					// connection.
					if (line.toLowerCase(Locale.US).contains("</body>")) {
						break;
					}
				}
			} finally {
				reader.close();
			}
			return parse(page.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void deliver(TrackMetadata metadata) {
		listener.onMetadataRetrieved(metadata);
	}

	/**
	 * The metadata in a 7.html page, or null when the page holds no status line.
	 */
	static TrackMetadata parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// Searching from the opening tag's position skips any closing tag that comes before it.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		// The tags are found in a lowercased copy but cut from the original, so the title keeps
		// its case. The limit 7 keeps later commas in the title: "3,1,9,100,2,128,Hits, Vol 2"
		// gives "Hits, Vol 2" as the seventh value.
		String[] values = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			// Any non-number among the first six values makes the page unreadable and gives null.
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
