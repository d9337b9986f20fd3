/*
 * Runs the Audio175919 screen under Robolectric against its two shipped asset tones, with a new
 * ScreenDriver for each test and AsyncTasks run inline. Shared ScreenDriver checks cover tapping,
 * the buttons and menu, seeking and the kept modes. The other tests check sharing, the asset tags
 * in track info and the refusal of a context item that names no track. They also check that the
 * failed status of a live stream is fetched once, and that on return the current track is still
 * playing and stored in the screen's preferences.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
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
 * Audio175919 as Robolectric starts it, with its shipped playlist of two asset tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175919Test {
	private ScreenDriver<Audio175919> run;

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The driver starts the screen only after the executor is replaced, so its AsyncTasks
		// already run inline.
		run = new ScreenDriver<>(Audio175919.class);
	}

	@After
	public void close() {
		run.finish();
	}

	@Test
	public void opensWithItsPlaylistAndNoRefresh() {
		assertEquals("Kids Songs 5", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone G", "Tone B"), run.rows());
		// The adapter and the service's playlist must share the same item objects, not copies.
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
		// The shipped list is plain, so it is not refreshed by the manager.
		assertNull(run.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappedTrackPlays() {
		run.checkTappedTrackPlays(1, "Tone B");
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.checkButtonsAndMenu("Tone G", "Tone B");
	}

	@Test
	public void seekBarSeeks() {
		run.checkSeek(0, 1500, "0:01");
	}

	@Test
	public void shuffleAndRepeatAreKept() {
		run.checkShuffleAndRepeatKept();
	}

	@Test
	public void sharesThePlayingTrack() {
		run.tap(1);
		run.menu(R.id.share);
		assertEquals("Listening to Tone B", run.sharedText());
	}

	@Test
	public void longPressShowsTheAssetTagsAndShares() {
		// The asset's descriptor is named "asset" so that its tags can be given; it has no title tag.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The transform returns "asset" for every descriptor, and this DataSource uses the same
		// key, so these tags apply to every asset the screen opens, whatever its offset.
		DataSource tone = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ContextMenu menu = run.longPress(0);
		assertEquals(2, menu.size());
		run.choose(menu.getItem(0));
		// With no title tag, the dialog falls back to the playlist name of row 0.
		assertEquals("Tone G", run.dialogText(R.id.title_text));
		assertEquals("Ann", run.dialogText(R.id.artist_text));
		// Here an album tag exists, so the album row is shown, unlike in the other screens' tests.
		assertEquals("First", run.dialogText(R.id.album_text));
		assertEquals("2001", run.dialogText(R.id.year_text));
		assertEquals("A one-second 392 Hz tone, a placeholder track.", run.dialogText(R.id.description_text));
		run.choose(run.longPress(1).getItem(1));
		assertEquals("Listening to Tone B", run.sharedText());
		// A position that holds no track is refused.
		RoboMenuItem stale = new RoboMenuItem(7);
		stale.setGroupId(4);
		run.screen().onContextItemSelected(stale);
		assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoSurvivesRotation() throws Exception {
		run.checkLiveStreamTrackInfoSurvivesRotation(Audio175919_PlaylistManager::setCurrentPlaylist,
				() -> run.choose(run.longPress(0).getItem(0)));
	}

	@Test
	public void failedLiveStreamIsNotAskedAgain() throws Exception {
		// A local counter of the requests the 404 status server has served.
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = ScreenDriver.statusServer(404, "Not Found", hits);
		try {
			run.handOverStream(server, Audio175919_PlaylistManager::setCurrentPlaylist);
			run.choose(run.longPress(0).getItem(0));
			assertEquals("Radio", run.dialogText(R.id.title_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
			ShadowDialog.getLatestDialog().dismiss();
			run.choose(run.longPress(0).getItem(0));
			assertEquals("Radio", run.dialogText(R.id.title_text));
			// Both dialogs needed only one request: the failure from the first is reused.
			assertEquals(1, hits.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void comingBackShowsThePlayer() {
		run.tap(1);
		run.controller.pause().stop();
		run.pump();
		run.controller.restart().start().resume();
		run.pump();
		assertEquals(Arrays.asList("Tone G", "Tone B"), run.rows());
		assertEquals(1, run.service().getPlaylist().getCurrentIndex());
		assertEquals("Tone B", run.text(R.id.track_title));
		// The pause button is visible, so the track is still playing after the screen comes back.
		assertEquals(View.VISIBLE, run.view(R.id.pause).getVisibility());
		// The default of -1 makes a missing key fail the check instead of passing as 0.
		assertEquals(1, run.app.getSharedPreferences("Audio175919", 0).getInt("currentTrack", -1));
	}
}
