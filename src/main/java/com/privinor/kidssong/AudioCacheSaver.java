/*
 * Runs on the IntentService worker thread. It takes the parcelled map and the file name from the
 * intent, writes toJson's text as UTF-8 to that name in getFilesDir, and tells this package the
 * outcome, echoing the file name.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache map as JSON to the app's private files, under the given name, and
 * answers with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.privinor.kidssong.extra.AUDIO_CACHE");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
		try {
			// FileOutputStream replaces the file's previous content rather than appending to it.
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
			try {
				out.write(map.toJson().toString().getBytes("UTF-8"));
			} finally {
				// The stream is closed in the finally even when toJson throws.
				out.close();
			}
			broadcast.setAction("com.privinor.kidssong.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException | JSONException e) {
			broadcast.setAction("com.privinor.kidssong.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
