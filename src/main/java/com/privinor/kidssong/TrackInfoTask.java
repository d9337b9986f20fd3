/*
 * A subclass computes its result in doInBackground and returns null on failure; onPostExecute,
 * final here, sends null to onError and anything else to the subclass's deliver, so every finished
 * run makes its single listener call. The Listener defaults chain onError to onTagsRetrieved with
 * nulls and that to onMetadataRetrieved with the shared empty TrackMetadata, so a screen that
 * overrides only the last still hears every outcome. The static helpers serve the subclasses that
 * read tags with a MediaMetadataRetriever.
 */
package com.privinor.kidssong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info for the "Track info" dialog: a live stream's server
 * status (MetadataFetchTask) or a file's or asset's tags (FileMetadataTask, AssetFetchTask). The
 * work runs in the background; the listener gets exactly one call per run, on the main thread,
 * and none once the task was cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/**
	 * Receives the result of a track info task. Each screen overrides only the methods it uses;
	 * the defaults pass a result on to the next simpler form, ending in onMetadataRetrieved.
	 */
	public interface Listener {
		/** A live stream's server status. */
		default void onMetadataRetrieved(TrackMetadata metadata) {}

		/** A file's or asset's tags; a tag the track lacks is an empty string, all four are null from onError. */
		default void onTagsRetrieved(String title, String artist, String album, String year) {
			// The shared empty instance lets the receiver tell missing tags from a real status by
			// identity.
			onMetadataRetrieved(TrackMetadata.empty());
		}

		/** The info could not be fetched or read. */
		default void onError() {
			onTagsRetrieved(null, null, null, null);
		}
	}

	/**
	 * Used without a null check, so every task needs a listener.
	 */
	protected final Listener listener;

	public TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Hands a result to the listener; only called for a result that is not null.
	 */
	protected abstract void deliver(R result);

	/**
	 * A null result means the fetch failed. AsyncTask does not call this for a cancelled task.
	 */
	@Override
	protected final void onPostExecute(R result) {
		if (result == null) {
			listener.onError();
		} else {
			deliver(result);
		}
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set. A missing
	 * tag gives an empty string.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		return new String[] {
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failure is printed and dropped, so release can be called from a finally block
			// without a throws clause.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag; turning it into an empty string keeps null
		// for onError's call alone.
		return value != null ? value : "";
	}
}
