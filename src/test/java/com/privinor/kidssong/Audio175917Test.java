/*
 * Runs the Audio175917 screen under Robolectric through a new ScreenDriver for each test, which is
 * finished after it. The tests check the title, the rows, the player controls, sharing, long-press
 * track info and the return from the background against the two shipped asset tones. Most tests
 * pass a row, a name or a time to a shared ScreenDriver check. The rest drive the screen directly
 * and read its dialogs, toasts and shared text. The AsyncTask executor is replaced before the
 * screen starts, so background tasks run inline and have finished before the next assertion reads
 * their result.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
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
 * Audio175917 as Robolectric starts it, with its shipped playlist of two asset tones, which is
 * not expandable: the screen builds it from its arrays without its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175917Test {
	/**
	 * Name of the preferences file where the playlist manager keeps its STATUS; the first test
	 * reads it to show that the manager never ran for this screen.
	 */
	private static final String MANAGER = "com.privinor.kidssong.Audio175917.PlaylistManager";
	private ScreenDriver<Audio175917> run;
	/** Requests the status page server has answered. */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void open() {
		// Must come before the driver starts the screen, so that every AsyncTask the screen
		// launches runs at once on the calling thread instead of waiting in a queue.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175917.class);
	}

	@After
	public void close() {
		run.finish();
	}

	@Test
	public void opensWithItsPlaylistAndNoRefresh() {
		assertEquals("Kids Songs 3", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone E", "Tone G sharp"), run.rows());
		// assertSame compares identity, so the adapter must hold the same item objects as the
		// service's playlist, not copies of them.
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
		// Refresh is offered only for an expandable list; this one never reaches the manager.
		assertNull(run.optionsMenu().findItem(R.id.refresh));
		// A null STATUS means the manager's preferences were never written.
		assertNull(run.app.getSharedPreferences(MANAGER, 0).getString("STATUS", null));
	}

	@Test
	public void tappedTrackPlays() {
		run.checkTappedTrackPlays(1, "Tone G sharp");
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.checkButtonsAndMenu("Tone E", "Tone G sharp");
	}

	@Test
	public void seekBarSeeks() {
		// Reading the middle argument as milliseconds, 1500 shows as 0:01 here while 2100 shows as
		// 0:02 in Audio175921Test, so the label drops the fraction of a second rather than
		// rounding it.
		run.checkSeek(0, 1500, "0:01");
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu() {
		run.checkShuffleAndRepeatKept();
	}

	@Test
	public void sharesThePlayingTrack() {
		run.tap(1);
		run.menu(R.id.share);
		assertEquals("Listening to Tone G sharp", run.sharedText());
	}

	@Test
	public void longPressShowsAnAssetsTagsAndShares() throws Exception {
		AssetFileDescriptor asset = run.app.getAssets().openFd("Audio175917/tone1.wav");
		// The screen opens the asset itself: tags are keyed by the asset's place in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The key for this DataSource comes from the transform installed just above, so this call
		// must follow it; the key then matches what the screen's own MediaMetadataRetriever asks
		// for.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// Once the key exists only the offset matters, so the descriptor can be closed before the
		// screen opens its own.
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ContextMenu menu = run.longPress(0);
		// Two context items: track info at index 0 and share at index 1, which is how the later
		// calls pick them.
		assertEquals(2, menu.size());
		run.choose(menu.getItem(0));
		assertEquals("Tone E", run.dialogText(R.id.title_text));
		assertEquals("Ann", run.dialogText(R.id.artist_text));
		assertEquals("2001", run.dialogText(R.id.year_text));
		// No album tag was added, so the album row is hidden instead of being shown empty.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
		assertEquals("A one-second 330 Hz tone, a placeholder track.", run.dialogText(R.id.description_text));
		// Item 1 of the second row's menu shares that row's track.
		run.choose(run.longPress(1).getItem(1));
		assertEquals("Listening to Tone G sharp", run.sharedText());
	}

	@Test
	public void liveStreamTrackInfoSurvivesRotation() throws Exception {
		// The check receives the manager's playlist setter and the action that opens track info
		// for row 0.
		run.checkLiveStreamTrackInfoSurvivesRotation(Audio175917_PlaylistManager::setCurrentPlaylist,
				() -> run.choose(run.longPress(0).getItem(0)));
	}

	@Test
	public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// The status page answers 404, and hits counts every request the server serves.
		HttpServer server = ScreenDriver.statusServer(404, "Not Found", hits);
		try {
			run.handOverStream(server, Audio175917_PlaylistManager::setCurrentPlaylist);
			run.choose(run.longPress(0).getItem(0));
			assertEquals("Track info is not available.", ShadowToast.getTextOfLatestToast());
			// Exactly one request was made for the first dialog; the second long-press below must
			// reuse that failed result.
			assertEquals(1, hits.get());
			run.choose(run.longPress(0).getItem(0));
		} finally {
			server.stop(0);
		}
		// Checked after the server has stopped, so the count covers both dialogs and shows that no
		// second request was made.
		assertEquals(1, hits.get());
		// Without a status page the track info still opens, titled with the stream's name alone.
		assertEquals("Radio", run.dialogText(R.id.title_text));
	}

	@Test
	public void comingBackShowsWhatThePlayerDidMeanwhile() {
		run.tap(1);
		run.controller.pause().stop();
		run.pump();
		// Pauses the track through the service while the screen is stopped, so the screen can
		// learn of the pause only when it comes back.
		run.service().onStartCommand(new Intent(run.service().getPauseAction()), 0, 99);
		run.controller.restart().start().resume();
		run.pump();
		assertEquals("Tone G sharp", run.text(R.id.track_title));
		assertEquals(View.VISIBLE, run.view(R.id.play).getVisibility());
		// After coming back, the adapter must still share its item objects with the service's
		// playlist.
		assertSame(run.service().getPlaylist().getItem(1), ((PlaylistAdapter) run.list().getAdapter()).getItem(1));
		// A paused track makes the time blink.
		run.idleFor(600);
		// 600 ms of idle time is enough for the blink to hide the current time.
		assertEquals(View.INVISIBLE, run.view(R.id.time_current).getVisibility());
	}
}
