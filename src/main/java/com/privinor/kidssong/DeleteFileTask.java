/*
 * Runs File.delete for one path on a background thread and hands the result to the callback on the
 * main thread.
 */
package com.privinor.kidssong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread whether the
 * file is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteFileCallback {
		void onDeleteResult(boolean deleteComplete);
	}

	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already absent counts as deleted; only the first path is used.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleteComplete) {
		callback.onDeleteResult(deleteComplete);
	}
}
