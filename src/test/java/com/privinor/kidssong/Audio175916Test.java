/*
 * Runs each test on a fresh screen with AsyncTasks executed at once, and closes the screen, and a
 * status server when one was started, afterwards. Besides the shared ScreenDriver checks it feeds
 * fake tags to Robolectric's MediaMetadataRetriever for an asset, answers a stream's status
 * request from a local HttpServer that counts its hits, and opens the progress dialog with nothing
 * to fetch.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio175916 as Robolectric starts it, with its shipped playlist of two asset tones, which is not
 * expandable: the screen builds it from its arrays and offers no Refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175916Test {
	private static final String MANAGER = "com.privinor.kidssong.Audio175916.PlaylistManager";
	private ScreenDriver<Audio175916> run;
	private HttpServer server;
	/**
	 * Counts status requests; an AtomicInteger because the server answers on its own thread while
	 * the test reads the count.
	 */
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175916.class);
	}

	@After
	public void close() {
		run.finish();
		// Only tests that start a server set the field; stop(0) closes it without waiting.
		if (server != null) server.stop(0);
	}

	@Test
	public void opensWithItsPlaylist() {
		assertEquals("Kids Songs 2", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone D", "Tone F sharp"), run.rows());
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
		assertNull(run.optionsMenu().findItem(R.id.refresh));
		assertTrue(run.app.getSharedPreferences(MANAGER, 0).getAll().isEmpty());
	}

	@Test
	public void tappedTrackPlays() {
		run.checkTappedTrackPlays(1, "Tone F sharp");
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.checkButtonsAndMenu("Tone D", "Tone F sharp");
	}

	@Test
	public void seekBarSeeks() {
		run.checkSeek(0, 1500, "0:01");
	}

	@Test
	public void shuffleAndRepeatAreKept() {
		run.checkShuffleAndRepeatKept();
		// Beyond the shared check, this list is left repeating all tracks.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.service().getPlaylist().repeatMode);
	}

	@Test
	public void sharesThePlayingTrack() {
		run.tap(1);
		run.menu(R.id.share);
		assertEquals("Listening to Tone F sharp", run.sharedText());
	}

	@Test
	public void longPressShowsTheTagsOfAnAssetAndShares() throws Exception {
		// The transform builds a data source key from the offset alone, so the DataSource built
		// here matches the one the task builds when it opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = run.app.getAssets().openFd("Audio175916/tone1.wav")) {
			// Only artist, album and year are added; the dialog's title still reads Tone D.
			DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
		ContextMenu menu = run.longPress(0);
		// The menu holds Track info at 0 and Share at 1.
		assertEquals(2, menu.size());
		run.choose(menu.getItem(0));
		assertEquals("Tone D", run.dialogText(R.id.title_text));
		assertEquals("Ann", run.dialogText(R.id.artist_text));
		assertEquals("First", run.dialogText(R.id.album_text));
		assertEquals("2001", run.dialogText(R.id.year_text));
		assertEquals("A one-second 294 Hz tone, a placeholder track.", run.dialogText(R.id.description_text));
		// A track without tags shows none, not the last track's. (Robolectric prepares a managed
		// dialog only when it creates it; a device prepares it at every showDialog.)
		run.screen().removeDialog(2);
		run.choose(run.longPress(1).getItem(0));
		assertEquals("Tone F sharp", run.dialogText(R.id.title_text));
		// The second tone has no fake tags, so its empty tags hide the artist and year rows.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
		run.choose(run.longPress(0).getItem(1));
		assertEquals("Listening to Tone D", run.sharedText());
	}

	@Test
	public void liveStreamTrackInfoSurvivesRotation() throws Exception {
		run.checkLiveStreamTrackInfoSurvivesRotation(Audio175916_PlaylistManager::setCurrentPlaylist,
				() -> run.choose(run.longPress(0).getItem(0)));
	}

	@Test
	public void streamWithoutStatusShowsItsTitleAndIsNotAskedAgain() throws Exception {
		// The server answers 404 for the status page and counts each request in statusHits.
		server = ScreenDriver.statusServer(404, ScreenDriver.STATUS_PAGE, statusHits);
		run.handOverStream(server, Audio175916_PlaylistManager::setCurrentPlaylist);
		run.choose(run.longPress(0).getItem(0));
		assertEquals("Radio", run.dialogText(R.id.title_text));
		// A failed status fetch hides the SHOUTcast block and leaves the stream's title.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		run.choose(run.longPress(0).getItem(0));
		assertEquals("Radio", run.dialogText(R.id.title_text));
		// One request for two openings shows the failed status is remembered, not fetched again.
		assertEquals(1, statusHits.get());
	}

	@Test
	public void progressDialogWithNothingToFetchClosesWithAToast() {
		// As after a rotation when the fetch ended first: dialog 3 comes back with no item.
		run.screen().showDialog(3);
		// idle runs the main looper so the toast is shown before it is read.
		run.idle();
		assertEquals(run.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void comingBackShowsThePlayerAgain() {
		run.tap(1);
		run.controller.pause().stop();
		run.pump();
		run.controller.restart().start().resume();
		run.pump();
		// Its list is not expandable: no manager saved or loaded it.
		assertTrue(run.app.getSharedPreferences(MANAGER, 0).getAll().isEmpty());
		// After coming back, the adapter shows the service's own track objects.
		assertSame(run.service().getPlaylist().getItem(1), ((PlaylistAdapter) run.list().getAdapter()).getItem(1));
		assertEquals(1, run.service().getPlaylist().getCurrentIndex());
		assertEquals("Tone F sharp", run.text(R.id.track_title));
		assertEquals(View.VISIBLE, run.view(R.id.pause).getVisibility());
		// The screen's own preferences keep the current index under currentTrack.
		assertEquals(1, run.screen().getPreferences(0).getInt("currentTrack", -1));
	}
}
