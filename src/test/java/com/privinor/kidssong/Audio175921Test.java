/*
 * Runs the Audio175921 screen under Robolectric against its static list of two asset tones, with a
 * new ScreenDriver for each test and AsyncTasks run inline. Besides the shared ScreenDriver
 * checks, the tests verify that no broadcast is sent under the manager's action prefix. They also
 * check that track info shows one asset's tags without carrying them into the next dialog, that a
 * leftover context item is refused and that a stream's failed status is fetched once.
 * closeTrackInfo closes and removes managed dialog 2 between dialogs, so each choice builds and
 * fills the dialog again.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio175921 as Robolectric starts it, with its shipped playlist: two asset tones, a static list
 * that the screen builds itself (no playlist manager, no Refresh).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175921Test {
	/**
	 * Prefix of every action the playlist manager would broadcast; the first test shows that none
	 * was sent.
	 */
	private static final String MANAGER = "com.privinor.kidssong.Audio175921.PlaylistManager";
	private ScreenDriver<Audio175921> run;

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175921.class);
	}

	@After
	public void close() {
		run.finish();
	}

	@Test
	public void opensWithItsPlaylist() {
		assertEquals("Kids Songs 6", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone A", "Tone C sharp"), run.rows());
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
		// The list is static: nothing asks the manager and the menu offers no Refresh.
		assertNull(run.optionsMenu().findItem(R.id.refresh));
		// noneMatch holds only if no broadcast action begins with the manager's name.
		assertTrue(shadowOf(run.app).getBroadcastIntents().stream().noneMatch(i -> i.getAction().startsWith(MANAGER)));
	}

	@Test
	public void tappedTrackPlays() {
		run.checkTappedTrackPlays(1, "Tone C sharp");
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.checkButtonsAndMenu("Tone A", "Tone C sharp");
	}

	@Test
	public void seekBarSeeks() {
		// 2100 shows as 0:02: the fraction of a second is dropped.
		run.checkSeek(0, 2100, "0:02");
	}

	@Test
	public void shuffleAndRepeatAreKept() {
		run.checkShuffleAndRepeatKept();
	}

	@Test
	public void sharesThePlayingTrack() {
		run.tap(1);
		run.menu(R.id.share);
		assertEquals("Listening to Tone C sharp", run.sharedText());
	}

	@Test
	public void longPressShowsAnAssetsTagsAndShares() throws Exception {
		// The asset's tags are found by the asset's place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The descriptor is needed only for its start offset, and the try block closes it once the
		// key is built.
		try (AssetFileDescriptor asset = run.app.getAssets().openFd("Audio175921/tone2.wav")) {
			// The key is built by hand in the form the transform produces, so only tone2, which is
			// row 1, gets tags.
			String key = "asset@" + asset.getStartOffset();
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
		// Row 1 is the tagged tone2.
		ContextMenu menu = run.longPress(1);
		assertEquals(2, menu.size());
		run.choose(menu.getItem(0));
		assertEquals("Tone C sharp", run.dialogText(R.id.title_text));
		assertEquals("Ann", run.dialogText(R.id.artist_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
		// The year is shown while the album row is hidden, since only an artist and a year were
		// added.
		assertEquals("2001", run.dialogText(R.id.year_text));
		closeTrackInfo();
		// The other asset has no tags: a title-only dialog, nothing carried over.
		run.choose(run.longPress(0).getItem(0));
		assertEquals("Tone A", run.dialogText(R.id.title_text));
		// The artist row is hidden, so nothing from tone2's tags was carried into this dialog.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		closeTrackInfo();
		run.choose(run.longPress(0).getItem(1));
		assertEquals("Listening to Tone A", run.sharedText());
		// A menu item left over from a longer list names a position that holds no track.
		MenuItem stale = run.longPress(0).getItem(1);
		// The group id comes from a real share item, so the screen reads this as a share; item id
		// 5 lies past the two tracks.
		run.screen().onContextItemSelected(new RoboMenuItem(5) {
			@Override
			public int getGroupId() {
				return stale.getGroupId();
			}
		});
		// The request is refused with a toast.
		assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoSurvivesRotation() throws Exception {
		run.checkLiveStreamTrackInfoSurvivesRotation(Audio175921_PlaylistManager::setCurrentPlaylist,
				() -> run.choose(run.longPress(0).getItem(0)));
	}

	@Test
	public void aStreamWithoutStatusShowsItsTitleAndIsNotAskedAgain() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// The body is the full status page, but the 404 code alone makes the status fail.
		HttpServer server = ScreenDriver.statusServer(404, ScreenDriver.STATUS_PAGE, hits);
		try {
			run.handOverStream(server, Audio175921_PlaylistManager::setCurrentPlaylist);
			run.choose(run.longPress(0).getItem(0));
			assertEquals("Radio", run.dialogText(R.id.title_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
			closeTrackInfo();
			run.choose(run.longPress(0).getItem(0));
		} finally {
			server.stop(0);
		}
		assertEquals("Radio", run.dialogText(R.id.title_text));
		// Checked after the server has stopped: both dialogs caused one request.
		assertEquals(1, hits.get());
	}

	@Test
	public void comingBackShowsThePlayer() {
		run.tap(1);
		run.controller.pause().stop();
		run.pump();
		run.controller.restart().start().resume();
		run.pump();
		assertEquals(Arrays.asList("Tone A", "Tone C sharp"), run.rows());
		assertEquals(1, run.service().getPlaylist().getCurrentIndex());
		assertEquals("Tone C sharp", run.text(R.id.track_title));
		assertEquals(View.VISIBLE, run.view(R.id.pause).getVisibility());
	}

	/**
	 * Closes the track info with its OK button. Robolectric prepares a managed dialog only when it
	 * creates it (Android prepares it on every showDialog), so the closed dialog is also dropped.
	 */
	private void closeTrackInfo() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog 2 is the track info; removing it makes the next showDialog create it, and so
		// prepare it, again.
		run.screen().removeDialog(2);
		// Runs the queued main-thread work so that the dismissal has finished before the next
		// step.
		run.idle();
	}
}
