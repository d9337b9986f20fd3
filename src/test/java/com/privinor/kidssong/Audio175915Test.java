/*
 * Each test starts a fresh screen through ScreenDriver and finishes it afterwards; the checks
 * shared with the other screens are ScreenDriver's check methods, and the tests here add this
 * screen's expanded and saved playlist, its context menu shown as an AlertDialog, Refresh, a
 * recreate while tags are read, and coming back after a stop.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio175915 as Robolectric starts it, with its shipped playlist: a tone and a playlist file of
 * two more tones, which the screen's manager expands on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175915Test {
	/**
	 * Names the manager's SharedPreferences file and prefixes its broadcast actions.
	 */
	private static final String MANAGER = "com.privinor.kidssong.Audio175915.PlaylistManager";
	private ScreenDriver<Audio175915> run;

	@Before
	public void open() {
		// An executor that runs each task on the calling thread makes loading, expanding and
		// saving finish inside the calls that start them; it is set before the screen is created
		// so the first load is covered too.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175915.class);
	}

	@After
	public void close() {
		run.finish();
	}

	@Test
	public void opensWithItsExpandedPlaylist() {
		assertEquals("Kids Songs 1", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone C", "Tone E", "Tone G"), run.rows());
		// The status is stored by its enum name, here PlaylistStatus.SAVED.
		assertEquals("SAVED", run.app.getSharedPreferences(MANAGER, 0).getString("STATUS", null));
		assertTrue(new File(run.app.getFilesDir(), "Audio175915_playlist.json").exists());
		// assertSame shows the adapter and the service hold the very same track object, not equal
		// copies.
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
	}

	@Test
	public void tappedTrackPlays() {
		run.checkTappedTrackPlays(1, "Tone E");
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.checkButtonsAndMenu("Tone C", "Tone E");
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
		// Tapping row 2 makes Tone G current, and Share takes the current track.
		run.tap(2);
		run.menu(R.id.share);
		assertEquals("Listening to Tone G", run.sharedText());
	}

	@Test
	public void longPressOffersTrackInfoAndShare() {
		// A new longPress is made for each choice; entries are compared by their labels.
		assertEquals(Arrays.asList("Track info", "Share"), entries(longPress(0)));
		choose(longPress(0), "Track info");
		assertEquals("Tone C", run.dialogText(R.id.title_text));
		// Row 0's description is the first entry of the screen's description array.
		assertEquals(run.app.getResources().getStringArray(R.array.Audio175915_track_descriptions)[0],
				run.dialogText(R.id.description_text));
		choose(longPress(0), "Share");
		assertEquals("Listening to Tone C", run.sharedText());
		// A position that holds no track is refused.
		RoboMenuItem share = new RoboMenuItem(7);
		share.setGroupId(4);
		run.screen().onContextItemSelected(share);
		assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamTrackInfoSurvivesRotation() throws Exception {
		run.checkLiveStreamTrackInfoSurvivesRotation(Audio175915_PlaylistManager::setCurrentPlaylist,
				() -> choose(longPress(0), "Track info"));
	}

	@Test
	public void turningWhileAnAssetsTagsAreReadKeepsTheScreen() {
		// From here on tasks are dropped, so the tag read never finishes and the screen is
		// recreated while it is still pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(longPress(0), "Track info");
		// The new screen asks again for the tags before its list has been loaded.
		run.controller.recreate();
		run.screen().showDialog(3);
		// pump lets the recreated screen load its list again, which brings back all three rows.
		run.pump();
		assertEquals(Arrays.asList("Tone C", "Tone E", "Tone G"), run.rows());
	}

	@Test
	public void refreshExpandsTheListAgain() {
		File saved = new File(run.app.getFilesDir(), "Audio175915_playlist.json");
		// Deleting the saved file lets the last check show that Refresh writes it again.
		assertTrue(saved.delete());
		shadowOf(run.screen()).clickMenuItem(R.id.refresh);
		MenuItem refresh = run.optionsMenu().findItem(R.id.refresh);
		// While Refresh works, its menu item holds an action view; pump finishes the work and the
		// view is removed.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		run.pump();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(Arrays.asList("Tone C", "Tone E", "Tone G"), run.rows());
		assertTrue(saved.exists());
	}

	@Test
	public void comingBackReloadsThePlaylistAndShowsThePlayer() {
		run.tap(1);
		// pause and stop, then restart, start and resume, walk the screen through leaving and
		// coming back.
		run.controller.pause().stop();
		run.pump();
		// Clearing here makes the check below see only broadcasts sent on the way back.
		shadowOf(run.app).clearBroadcastIntents();
		run.controller.restart().start().resume();
		run.pump();
		assertTrue(shadowOf(run.app).getBroadcastIntents().stream()
				.anyMatch(i -> (MANAGER + ".broadcast.PLAYLIST_LOADED").equals(i.getAction())));
		assertEquals(Arrays.asList("Tone C", "Tone E", "Tone G"), run.rows());
		assertEquals(1, run.service().getPlaylist().getCurrentIndex());
		assertEquals("Tone E", run.text(R.id.track_title));
		assertEquals(View.VISIBLE, run.view(R.id.pause).getVisibility());
	}

	/** Long-presses the row: its context menu opens. */
	private AlertDialog longPress(int position) {
		// performLongClick returns true when the long-press was handled; the menu is then read
		// back as the latest AlertDialog.
		assertTrue(run.list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
		run.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			entries.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return entries;
	}

	private void choose(AlertDialog menu, String entry) {
		// The entry is found by its label, so the test does not depend on menu order.
		shadowOf(menu).clickOnItem(entries(menu).indexOf(entry));
		run.pump();
	}
}
