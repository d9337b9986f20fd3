/*
 * Handles one request per intent on the IntentService's worker thread: it reads the extras, picks
 * the folder and words for the sound type, copies the track through openTrack and copy into
 * MediaStore, then sets the default with RingtoneManager. Every failure, whether a missing track,
 * an IOException or a RuntimeException, ends in the same ERROR broadcast and toast, and success in
 * RINGTONE_SET, so finish runs exactly once for each intent that is not null.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind, registers the copy in MediaStore and sets it as the default. Answers with
 * RINGTONE_SET or ERROR and tells the user with a toast, as the screens show nothing themselves.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extras a caller sets: the track as a Parcelable AudioItem, the asset folder it sits in, and
	 * a RingtoneManager TYPE_ constant.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Answer actions; the broadcasts carry no extras, only the action and the default category.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.privinor.kidssong.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.privinor.kidssong.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// An empty title still fills the messages' placeholder, and copyToSharedStorage then
		// titles the row by its file name.
		String title = ((item != null) && (item.title != null)) ? item.title : "";
		// Notification and alarm pick their own words; every other type value, ringtone included,
		// reads as ringtone.
		String soundName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
				: (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
		try {
			// A missing track is raised as an IOException so it takes the same error path as a
			// failed copy.
			if ((item == null) || (item.uri == null)) throw new IOException("No track");
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSharedStorage(item, folder, type, title));
		} catch (IOException | RuntimeException e) {
			finish(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, title, soundName));
			return;
		}
		finish(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, title, soundName));
	}

	/**
	 * Copies the asset (under the folder when one is given), local file or web file into the
	 * shared Ringtones, Notifications or Alarms folder under its own file name, and returns its
	 * MediaStore row, flagged as a sound of that type. From Android 10 on, MediaStore makes the
	 * file; before, the file is written and then registered by its path.
	 */
	private Uri copyToSharedStorage(AudioItem item, String folder, int type, String title) throws IOException {
		// Any type other than notification or alarm goes to the Ringtones folder, matching
		// soundName above.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The copy keeps the track's own file name, e.g. an asset uri tone1.wav gives tone1.wav; a
		// uri with no path segment gives "sound".
		String name = Uri.parse(item.uri).getLastPathSegment();
		name = (name != null) ? name : "sound";
		// The type comes only from the extension; an unknown or missing extension leaves null, and
		// audio/mpeg is stored instead.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, (title.length() > 0) ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		// For each of the three known types exactly one of these flags is true, and the row is
		// never flagged as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The stream is opened before the try, so the finally closes it only once it exists; a
		// failing open leaves nothing to close.
		InputStream in = openTrack(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// IS_PENDING 1 keeps the new row hidden from other apps while its bytes are
				// written; the update below sets it to 0 to publish it.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				Uri uri = resolver.insert(table, values);
				if (uri == null) throw new IOException("MediaStore did not take " + name);
				// openOutputStream may give null, which copy reports as an IOException.
				copy(in, resolver.openOutputStream(uri));
				// Clearing values makes the update change only IS_PENDING and leave the other
				// columns as inserted.
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
			File file = new File(dir, name);
			// A file of the same name already in the folder is overwritten.
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// A row left from an earlier copy to the same path is replaced.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri uri = resolver.insert(table, values);
			if (uri == null) throw new IOException("MediaStore did not take " + file);
			return uri;
		} finally {
			in.close();
		}
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A folder prefixes the asset path: folder Audio175916 and uri tone1.wav open
			// Audio175916/tone1.wav; a null or empty folder opens the uri alone.
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
		} else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
			return new URL(item.uri).openStream();
		}
		// A file: uri is reduced to its path; anything else is taken as a plain path.
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) throw new IOException("No output");
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the output is closed here; the caller closes the input.
			out.close();
		}
	}

	private void finish(String action, final String message) {
		Intent intent = new Intent(action);
		// With CATEGORY_DEFAULT added, a receiver's intent filter must list that category to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
		// onHandleIntent runs on a worker thread without a Looper, so the toast is posted to the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The application context outlives the service, which IntentService stops once its
				// queue of intents is empty.
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
