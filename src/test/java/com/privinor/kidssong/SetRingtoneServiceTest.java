/*
 * Runs SetRingtoneService on an asset track and checks that it becomes the default notification
 * sound. The check confirms that a MediaStore audio row exists with the right flags and path, and
 * that the row's file holds exactly the asset's bytes. It also checks that the service sent its
 * completion broadcast and showed the matching toast.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/** Starts SetRingtoneService as the screens would, with an asset track of a screen's folder. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	@Test
	public void anAssetTrackBecomesTheNotificationSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The title "Song A" given here is the one the toast text is expected to contain at the
		// end.
		AudioItem item = new AudioItem(AudioItem.Type.ASSET, "tone1.wav", "Song A", "");
		// The folder extra and the item's file name together name the asset
		// "Audio175916/tone1.wav" that the copy is compared against below.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.privinor.kidssong.SetRingtoneService.AUDIO_FOLDER", "Audio175916")
				.putExtra("com.privinor.kidssong.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// handleIntent runs the service's intent handling right here on the test thread, so the
		// copy is done once this line returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Idling the main looper runs anything the service posted to the main thread, so the toast
		// and broadcast are in place before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// The default notification sound is a MediaStore audio row flagged as a notification,
		// whose file in the shared Notifications folder holds the asset's bytes.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// Removing the trailing "/<id>" leaves the collection URI, so this proves the sound is a
		// row of the external audio table whatever id it got.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), sound.toString().replaceFirst("/\\d+$", ""));
		ContentResolver resolver = app.getContentResolver();
		try (Cursor row = resolver.query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
			// IS_PENDING of 0 means the row was published, not left half-written.
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
			assertEquals("Notifications/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
		}
		try (InputStream asset = app.getAssets().open("Audio175916/tone1.wav"); InputStream copy = resolver.openInputStream(sound)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast is checked, so any earlier ones the service sent do not
		// matter.
		assertEquals("com.privinor.kidssong.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(app.getString(R.string.sound_set, "Song A", app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}
}
