/*
 * Runs the Audio175918 screen under Robolectric. Its playlist manager expands the shipped playlist
 * into three tones on the first start, writes them to Audio175918_playlist.json and sets STATUS to
 * SAVED. Each test gets a new ScreenDriver with AsyncTasks run inline. The tests check the player,
 * the kept shuffle and repeat modes, sharing, asset tags in track info across recreation, the
 * SHOUTcast status of a live stream, the Refresh action and the reload on return. The statusServer
 * helper serves a status page and hands the screen a list of one stream; hits counts the requests,
 * so the tests can show that a failed status is fetched only once.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio175918 as Robolectric starts it, with its shipped playlist: a tone and a playlist file of
 * two more tones, which the screen's manager expands on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175918Test {
	/**
	 * Both the manager's preferences file and the prefix of the actions it broadcasts, such as
	 * PLAYLIST_LOADED.
	 */
	private static final String MANAGER = "com.privinor.kidssong.Audio175918.PlaylistManager";
	/**
	 * Requests the status server has answered; statusServer passes it on, and each test gets a new
	 * counter.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private ScreenDriver<Audio175918> run;

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175918.class);
	}

	@After
	public void close() {
		run.finish();
	}

	@Test
	public void opensWithItsExpandedPlaylist() {
		assertEquals("Kids Songs 4", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone F", "Tone A", "Tone C"), run.rows());
		// The first start expands the list through the manager, which then records SAVED and
		// writes the JSON file checked next.
		assertEquals("SAVED", run.app.getSharedPreferences(MANAGER, 0).getString("STATUS", null));
		assertTrue(new File(run.app.getFilesDir(), "Audio175918_playlist.json").exists());
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
	}

	@Test
	public void tappedTrackPlays() {
		run.checkTappedTrackPlays(2, "Tone C");
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.checkButtonsAndMenu("Tone F", "Tone A");
	}

	@Test
	public void seekBarSeeks() {
		run.checkSeek(1, 2500, "0:02");
	}

	@Test
	public void shuffleAndRepeatAreKept() {
		// The screen keeps its playlist mode in this preferences file under PLAYLIST_MODE.
		SharedPreferences prefs = run.app.getSharedPreferences("com.privinor.kidssong.AudioActivity", 0);
		run.menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, run.service().getPlaylist().shuffleMode);
		// The shuffle indicator toggles the mode, so shuffle on becomes off, both in the toast and
		// in the stored mode.
		run.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		run.menu(R.id.repeat_mode_single);
		// After single-track repeat, a tap on the repeat indicator moves to all tracks, as both
		// the toast and the service show.
		run.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.service().getRepeatMode());
		// Recreating the screen rebuilds the options menu, and the checked items must come from
		// the kept modes: repeat all and shuffle off.
		run.controller.recreate();
		run.pump();
		assertTrue(run.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(run.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesThePlayingTrack() {
		run.tap(1);
		run.menu(R.id.share);
		assertEquals("Listening to Tone A", run.sharedText());
	}

	@Test
	public void assetTrackInfoShowsItsTagsAndSurvivesRotation() throws Exception {
		AssetFileDescriptor asset = run.app.getAssets().openFd("Audio175918/tone1.wav");
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		asset.close();
		// Unlike the other screens' tests, this asset has a title tag, and the dialog shows that
		// tag instead of the playlist name.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Forest Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ContextMenu menu = run.longPress(0);
		assertEquals(2, menu.size());
		run.choose(menu.getItem(0));
		assertEquals("Forest Song", run.dialogText(R.id.title_text));
		assertEquals("Ann", run.dialogText(R.id.artist_text));
		// No album tag was added, so the album row stays hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
		assertEquals("A one-second 349 Hz tone, a placeholder track.", run.dialogText(R.id.description_text));
		// Recreates the screen while dialog 2, the track info, is showing; the year, not checked
		// before, must still be filled after the rebuild.
		run.recreateShowing(2);
		assertEquals("Forest Song", run.dialogText(R.id.title_text));
		assertEquals("Ann", run.dialogText(R.id.artist_text));
		assertEquals("2001", run.dialogText(R.id.year_text));
	}

	@Test
	public void longPressSharesOneTrack() {
		run.choose(run.longPress(2).getItem(1));
		assertEquals("Listening to Tone C", run.sharedText());
		// A position that holds no track is refused.
		int share = run.longPress(0).getItem(1).getGroupId();
		run.screen().onContextItemSelected(new RoboMenuItem(5) {
			@Override
			public int getGroupId() {
				return share;
			}
		});
		// The screen refuses the request with a toast instead of sharing or failing.
		assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoShowsTheServerStatus() throws Exception {
		// A 200 answer with the full status page.
		HttpServer server = statusServer(200);
		try {
			run.choose(run.longPress(0).getItem(0));
		} finally {
			server.stop(0);
		}
		// The title joins the stream's name, a blank line and the song title taken from the status
		// page.
		assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Song Title", run.dialogText(R.id.title_text));
		assertTrue(run.dialogText(R.id.shoutcast_text).startsWith("The stream is online."));
		// The listener counts from the page appear in the status text.
		assertTrue(run.dialogText(R.id.shoutcast_text).contains("Listeners: 12 (10 unique)"));
	}

	@Test
	public void liveStreamWhoseStatusFailedIsNotFetchedAgain() throws Exception {
		HttpServer server = statusServer(404);
		try {
			run.choose(run.longPress(0).getItem(0));
			assertEquals("Radio", run.dialogText(R.id.title_text));
			// With a 404 the status row is hidden and the title is the stream's name alone.
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(1, hits.get());
			// Dismissed so that the next choice shows the dialog again instead of finding it still
			// open.
			ShadowDialog.getLatestDialog().dismiss();
			run.choose(run.longPress(0).getItem(0));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// Dialog 2 is shown again, yet hits stays at 1, so the failed status was remembered,
			// not fetched again.
			assertEquals(Integer.valueOf(2), shadowOf(run.screen()).getLastShownDialogId());
			assertEquals(1, hits.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refreshExpandsTheListAgain() {
		File saved = new File(run.app.getFilesDir(), "Audio175918_playlist.json");
		// The saved file is deleted first, so its return proves the refresh wrote it again.
		assertTrue(saved.delete());
		shadowOf(run.screen()).clickMenuItem(R.id.refresh);
		MenuItem refresh = run.optionsMenu().findItem(R.id.refresh);
		// While the reload is pending the Refresh item carries an action view; it has none once
		// the queued work has run.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		run.pump();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(Arrays.asList("Tone F", "Tone A", "Tone C"), run.rows());
		assertTrue(saved.exists());
	}

	@Test
	public void comingBackReloadsThePlaylistAndShowsThePlayer() {
		run.tap(2);
		run.click(R.id.pause);
		run.controller.pause().stop();
		run.pump();
		// Clearing the broadcasts means that only those sent while coming back are searched below.
		shadowOf(run.app).clearBroadcastIntents();
		run.controller.restart().start().resume();
		run.pump();
		// Coming back makes the manager load the playlist again, which it announces with
		// PLAYLIST_LOADED.
		assertTrue(shadowOf(run.app).getBroadcastIntents().stream()
				.anyMatch(i -> (MANAGER + ".broadcast.PLAYLIST_LOADED").equals(i.getAction())));
		assertEquals(Arrays.asList("Tone F", "Tone A", "Tone C"), run.rows());
		// The reloaded list keeps the paused third track as the current one.
		assertEquals(2, run.service().getPlaylist().getCurrentIndex());
		assertEquals("Tone C", run.text(R.id.track_title));
		assertEquals(View.VISIBLE, run.view(R.id.play).getVisibility());
		// Paused: the current time blinks.
		int before = run.view(R.id.time_current).getVisibility();
		run.idleFor(600);
		assertTrue(before != run.view(R.id.time_current).getVisibility());
	}

	/**
	 * Serves a SHOUTcast status page with the code given and hands the screen a list of one live
	 * stream on that server, through its manager's PLAYLIST_LOADED.
	 */
	private HttpServer statusServer(int code) throws Exception {
		HttpServer server = ScreenDriver.statusServer(code, ScreenDriver.STATUS_PAGE, hits);
		// Receives the server so that the stream it hands over is served by it.
		run.handOverStream(server, Audio175918_PlaylistManager::setCurrentPlaylist);
		return server;
	}
}
