package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void open() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		run = new ScreenDriver<>(Audio175916.class);
	}

	@After
	public void close() {
		run.finish();
		if (server != null) server.stop(0);
	}

	@Test
	public void opensWithItsPlaylist() {
		assertEquals("Kids Songs 2", run.screen().getTitle().toString());
		assertEquals(Arrays.asList("Tone D", "Tone F sharp"), run.rows());
		assertSame(run.service().getPlaylist().getItem(0), ((PlaylistAdapter) run.list().getAdapter()).getItem(0));
		assertNull(optionsMenu().findItem(R.id.refresh));
		assertTrue(run.app.getSharedPreferences(MANAGER, 0).getAll().isEmpty());
	}

	@Test
	public void tappedTrackPlays() {
		run.tap(1);
		assertEquals("Tone F sharp", run.text(R.id.track_title));
		assertEquals(View.GONE, run.view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, run.view(R.id.pause).getVisibility());
		assertEquals("0:03", run.text(R.id.time_total));
		run.idleFor(1100);
		assertEquals("0:01", run.text(R.id.time_current));
		assertEquals(1, run.service().getPlaylist().getCurrentIndex());
	}

	@Test
	public void buttonsAndMenuDriveThePlayer() {
		run.tap(0);
		run.click(R.id.pause);
		assertTrue(run.service().isPaused());
		assertEquals(View.VISIBLE, run.view(R.id.play).getVisibility());
		run.click(R.id.play);
		assertTrue(run.service().isPlaying());
		run.click(R.id.next);
		assertEquals("Tone F sharp", run.text(R.id.track_title));
		run.click(R.id.prev);
		assertEquals("Tone D", run.text(R.id.track_title));
		run.menu(R.id.stop);
		assertTrue(run.service().isStopped());
		assertEquals(View.VISIBLE, run.view(R.id.play).getVisibility());
		assertEquals("0:00", run.text(R.id.time_current));
	}

	@Test
	public void seekBarSeeks() {
		run.tap(0);
		SeekBar seekBar = run.view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		run.idle();
		assertEquals("0:01", run.text(R.id.time_current));
		assertEquals(1500, run.service().getCurrentPosition());
	}

	@Test
	public void shuffleAndRepeatAreKept() {
		SharedPreferences prefs = run.app.getSharedPreferences("com.privinor.kidssong.AudioActivity", 0);
		run.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, run.service().getPlaylist().shuffleMode);
		run.menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		run.click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, run.service().getRepeatMode());
		run.menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		run.controller.recreate();
		run.pump();
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.service().getPlaylist().repeatMode);
	}

	@Test
	public void sharesThePlayingTrack() {
		run.tap(1);
		run.menu(R.id.share);
		assertEquals("Listening to Tone F sharp", sharedText());
	}

	@Test
	public void longPressShowsTheTagsOfAnAssetAndShares() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = run.app.getAssets().openFd("Audio175916/tone1.wav")) {
			DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
		ContextMenu menu = longPress(0);
		assertEquals(2, menu.size());
		choose(menu.getItem(0));
		assertEquals("Tone D", dialogText(R.id.title_text));
		assertEquals("Ann", dialogText(R.id.artist_text));
		assertEquals("First", dialogText(R.id.album_text));
		assertEquals("2001", dialogText(R.id.year_text));
		assertEquals("A one-second 294 Hz tone, a placeholder track.", dialogText(R.id.description_text));
		// A track without tags shows none, not the last track's. (Robolectric prepares a managed
		// dialog only when it creates it; a device prepares it at every showDialog.)
		run.screen().removeDialog(2);
		choose(longPress(1).getItem(0));
		assertEquals("Tone F sharp", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
		choose(longPress(0).getItem(1));
		assertEquals("Listening to Tone D", sharedText());
	}

	@Test
	public void liveStreamTrackInfoSurvivesRotation() throws Exception {
		listen(true);
		choose(longPress(0).getItem(0));
		String title = "Radio" + System.lineSeparator() + System.lineSeparator() + "Song Title";
		assertEquals(title, dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (10 unique)"));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		run.controller.recreate();
		run.pump();
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(1, statusHits.get());
	}

	@Test
	public void streamWithoutStatusShowsItsTitleAndIsNotAskedAgain() throws Exception {
		listen(false);
		choose(longPress(0).getItem(0));
		assertEquals("Radio", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		choose(longPress(0).getItem(0));
		assertEquals("Radio", dialogText(R.id.title_text));
		assertEquals(1, statusHits.get());
	}

	@Test
	public void comingBackShowsThePlayerAgain() {
		run.tap(1);
		run.controller.pause().stop();
		run.pump();
		run.controller.restart().start().resume();
		run.pump();
		assertNull(shadowOf(run.app).getNextStartedService());
		assertSame(run.service().getPlaylist().getItem(1), ((PlaylistAdapter) run.list().getAdapter()).getItem(1));
		assertEquals(1, run.service().getPlaylist().getCurrentIndex());
		assertEquals("Tone F sharp", run.text(R.id.track_title));
		assertEquals(View.VISIBLE, run.view(R.id.pause).getVisibility());
		assertEquals(1, run.screen().getPreferences(0).getInt("currentTrack", -1));
	}

	/**
	 * Serves a live stream's 7.html status page, or a missing page, from 127.0.0.1 and hands the
	 * screen a list of that one stream through its manager's PLAYLIST_LOADED.
	 */
	private void listen(boolean withStatus) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] page = "<html><body>12,1,40,100,10,128,Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(withStatus ? 200 : 404, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(run.app);
		builder.id = "Audio175916/playlist_650584_652434_175916";
		Audio175916_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] { stream },
				new String[] { "Radio" }, new String[] { "" }, new String[] { "stream" }).build());
		run.app.sendBroadcast(new Intent(MANAGER + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		run.pump();
		assertEquals(Arrays.asList("Radio"), run.rows());
	}

	private Menu optionsMenu() {
		return ((Toolbar) run.view(R.id.toolbar)).getMenu();
	}

	private ContextMenu longPress(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(run.screen());
		run.list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private void choose(MenuItem item) {
		run.screen().onContextItemSelected(item);
		run.pump();
	}

	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String sharedText() {
		Intent intent = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
