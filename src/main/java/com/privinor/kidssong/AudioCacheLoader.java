/*
 * Counterpart of AudioCacheSaver, run on the IntentService worker thread. It reads the whole file
 * under getFilesDir into memory, parses it with AudioCacheMap.fromJson and broadcasts the map. The
 * broadcast is limited to this package.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map that AudioCacheSaver wrote to the app's private files, and sends it
 * back in a LOADED broadcast. A file that is not there yet gives an empty map, so that the
 * caller still takes the name and saves under it later.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("com.privinor.kidssong.extra.FILENAME");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		// The file name is echoed on both outcomes, so a receiver can match the answer to its
		// request.
		broadcast.putExtra("com.privinor.kidssong.extra.FILENAME", filename);
		try {
			File file = new File(getFilesDir(), filename);
			AudioCacheMap map = new AudioCacheMap();
			if (file.exists()) {
				// The whole file is read in one go, its length cast to int.
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				map = AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
			}
			broadcast.setAction("com.privinor.kidssong.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.privinor.kidssong.extra.AUDIO_CACHE", map);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcast.setAction("com.privinor.kidssong.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
