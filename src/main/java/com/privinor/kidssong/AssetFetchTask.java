/*
 * Points a MediaMetadataRetriever at the asset's byte range and lets readTags pull the tags. It
 * releases the retriever and closes the descriptor whether reading worked or not.
 */
package com.privinor.kidssong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored as an APK asset. The descriptor handed to execute is closed
 * once read; the listener gets onTagsRetrieved, or onError when the asset cannot be read.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	public AssetFetchTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length matter because an asset descriptor covers a slice of the APK
			// file, not a file of its own.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// setDataSource throws a RuntimeException for data it cannot read; null then takes the
			// place of the tags.
			return null;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void deliver(String[] tags) {
		// The array needs at least four entries, passed on in the order readTags filled them.
		listener.onTagsRetrieved(tags[0], tags[1], tags[2], tags[3]);
	}
}
