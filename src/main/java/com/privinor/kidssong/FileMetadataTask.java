/*
 * Opens the track with MediaMetadataRetriever on a background thread and returns its tags as an
 * array, of which deliver passes the first four to the listener.
 */
package com.privinor.kidssong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a local path or by the URL of a file (not a live stream).
 * The listener gets onTagsRetrieved, or onError when the track cannot be read.
 */
public class FileMetadataTask extends TrackInfoTask<String, String[]> {
	public FileMetadataTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The one-argument form takes a path; a URL needs the form with headers.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Reached on every path, so the retriever is released after a failure too.
			release(retriever);
		}
	}

	@Override
	protected void deliver(String[] tags) {
		listener.onTagsRetrieved(tags[0], tags[1], tags[2], tags[3]);
	}
}
