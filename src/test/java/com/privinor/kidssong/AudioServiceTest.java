/*
 * Exercises AudioService under Robolectric through its start commands, observing it through
 * getters and the broadcasts the application records. setUp binds the service once to reach the
 * instance, hands it a three-track playlist and fixes its start settings. Each test then sends
 * actions with send() and moves the main looper's clock with idle(), so the shadow player's
 * prepare and completion callbacks fire at known times. Checks cover both the final state and the
 * order of STATE_CHANGED broadcasts, which accumulate from setUp onward.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService as the screens do: bound for the playlist hand-over and queries, started
 * with the actions of its getters, answering with broadcasts. Every track takes 100 ms to prepare
 * and lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Used to read the recorded broadcasts and the app's string resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Pre-incremented for each command, so start ids run 1, 2, 3 within a test.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Set before the service is built so every player it creates gets this info; the provider
		// ignores the source, so assets and the file track time alike.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		controller = Robolectric.buildService(AudioService.class).create();
		// onBind is called directly instead of binding through the application; the returned
		// binder holds a reference back to the service, which is how the test reaches the
		// controller's instance.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
				new Intent("com.privinor.kidssong.audio.action.START").putExtra("com.privinor.kidssong.extra.PLAYER_TYPE", 0));
		service = (AudioService) binder.serviceRef.get();
		// Two assets of a screen's folder (the folder is the first part of the id) and a file.
		playlist = new Playlist.PlaylistBuilder("Audio175916/playlist", "Test").addTracks(
				new String[] { "tone1.wav", "tone2.wav", "/music/c.mp3" },
				new String[] { "Song A", "Song B", "Song C" }, new String[] { "", "", "" },
				new String[] { "asset", "asset", "file" }).build();
		// Playlist, start position 0 and auto-resume off are all set before any command, so every
		// test starts from the beginning of the chosen track.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoResume(false);
	}

	/**
	 * A trackIndex of -2 means no TRACK_INDEX extra at all, for actions that take none; -1 and
	 * real indices are passed through.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex != -2) intent.putExtra("com.privinor.kidssong.extra.TRACK_INDEX", trackIndex);
		// withIntent sets the intent that the next startCommand delivers to onStartCommand.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Runs the looper tasks that fall due within the span and advances the clock by it, which is
	 * what lets prepare and track-end callbacks happen.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The STATE extras of the STATE_CHANGED broadcasts sent so far, in order. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.privinor.kidssong.extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * Keeps overwriting, so the newest matching broadcast wins; returns null when none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}

	@Test
	public void pauseResumesAtTheSamePlaceAndStopEnds() {
		send(service.getPlayAction(), 0);
		idle(1000);
		send(service.getPauseAction(), -2);
		// Read right after the pause; the following idle(1000) must leave it unchanged.
		int position = service.getCurrentPosition();
		idle(1000);
		assertTrue(service.isPaused());
		assertEquals(position, service.getCurrentPosition());
		// The Play button sends the playlist's current index.
		send(service.getPlayAction(), playlist.getCurrentIndex());
		// No idle is needed: the paused track is resumed at once, with the position it was paused
		// at.
		assertTrue(service.isPlaying());
		assertEquals(position, service.getCurrentPosition());
		send(service.getStopAction(), -2);
		// No second Preparing between Paused and Playing shows the resume reused the prepared
		// track.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
		assertTrue(service.isStopped() && !service.isPrepared());
		// -1 is what the service reports for the position once stopped.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
		// The broadcast carries an empty text even though the getter returns the no_track string.
		assertEquals("", lastBroadcast("com.privinor.kidssong.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.getStringExtra("com.privinor.kidssong.extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		// -1 from the Play button of a list with no current track plays the first one.
		send(service.getPlayAction(), -1);
		// idle(100) covers the prepare of each newly chosen track.
		idle(100);
		send(service.getNextAction(), -2);
		idle(100);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Song B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		// After two presses from track 1, the index must end at 0 with the track playing.
		send(service.getPreviousAction(), -2);
		send(service.getPreviousAction(), -2);
		idle(100);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Song A", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		// A stopped player only moves the index and sends its state, so the screens redraw it.
		send(service.getStopAction(), -2);
		// Counted first so only the states sent by the following Next are compared.
		int sent = states().size();
		send(service.getNextAction(), -2);
		idle(100);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
		// A single Stopped and no Preparing: the move did not start playback.
		assertEquals(Arrays.asList("Stopped"), states().subList(sent, states().size()));
	}

	@Test
	public void aPausedTrackIsResumedOnlyForItsOwnPlaylist() {
		send(service.getPlayAction(), 0);
		idle(1000);
		// Paused about 1 s into track 0 of the first list.
		send(service.getPauseAction(), -2);
		// Another screen's list, whose first asset has the same name in its own folder.
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio175915/playlist", "Other").addTracks(
				new String[] { "tone1.wav" }, new String[] { "Song D" }, new String[] { "" },
				new String[] { "asset" }).build());
		// Same index and same asset name, but a different playlist, so the paused track is not
		// resumed and the new one prepares from scratch.
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		assertEquals("Song D", service.getNowPlayingText());
		idle(100);
		assertTrue(service.isPlaying());
		// Below 1000 ms shows playback did not continue from the first list's pause point.
		assertTrue(service.getCurrentPosition() < 1000);
	}

	@Test
	public void trackEndFollowsTheRepeatModeOfThatMoment() {
		// Track 2 is the last; 3200 ms covers the 100 ms prepare and the 3000 ms track, so with
		// the builder's default repeat mode it ends and stops at index 2.
		send(service.getPlayAction(), 2);
		idle(3200);
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());

		send(service.getPlayAction(), 2);
		idle(100);
		// Changed on the playlist itself mid-track; the end at 3100 ms must see it, wrap to index
		// 0, and prepare it within the remaining time.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		idle(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Set through the service this time; each 3100 ms span holds one track end plus a 100 ms
		// prepare, and each replays index 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(3100);
		idle(3100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// First play, stop, second play, the wrap to 0, then two repeats, each repeat sending
		// Preparing then Playing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Preparing", "Playing", "Preparing", "Playing",
				"Preparing", "Playing", "Preparing", "Playing"), states());
	}

	@Test
	public void trackEndFollowsTheShuffledOrder() {
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 0);
		idle(100);
		// Shuffled while playing, into an order that is not the list order.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> expected;
		// Reshuffles until the first step from index 0 goes to 2, which list order never gives;
		// three manual advances record the order that track ends should follow.
		do {
			playlist.shuffle();
			expected = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				expected.add(playlist.getCurrentIndex());
			}
			// Puts the index back on the playing track so the recorded walk starts where playback
			// is.
			playlist.setCurrentIndex(0);
		} while (expected.get(0) != 2);
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Playing since 100 ms, the first track ends at 3100 and the next is prepared by 3200;
			// every later 3100 ms span likewise holds one end and one prepare.
			idle(3100);
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(expected, played);
	}

	@Test
	public void aTrackThatCannotBeReadSendsErrorAndStops() {
		// Registers an IOException for the file track's data source only; the asset tracks are
		// unaffected.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/c.mp3"), new IOException("unreadable"));
		send(service.getPlayAction(), 2);
		idle(100);
		Intent error = lastBroadcast("com.privinor.kidssong.broadcast.ERROR");
		assertNotNull(error);
		assertEquals(app.getString(R.string.unable_to_play_track, "Song C"),
				error.getStringExtra("com.privinor.kidssong.extra.ERROR_MESSAGE"));
		// Preparing then Stopped, with no Playing ever sent.
		assertEquals(Arrays.asList("Preparing", "Stopped"), states());
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
	}
}
