/*
 * Runs one Activity class under Robolectric against a real AudioService and holds the check
 * routines that several screen tests share. The constructor makes the screen's bind to
 * AudioService reach the service built here, then sets up the activity and pumps. Every user
 * action afterwards (tap, click, menu, choose) ends in pump(), which idles the main looper and
 * hands each started service intent to the right component until none is left. The check methods
 * drive these actions, then read views, dialogs, toasts, shared preferences and the service's
 * playlist, and they assume the screen already shows a list.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Runs one screen under Robolectric as the app runs it: a real AudioService answers the screen's
 * bind, and pump() runs the services the screen starts (player commands, playlist manager
 * intents) and delivers their broadcasts. Every track plays for 3 s.
 */
final class ScreenDriver<A extends Activity> {
	/** A SHOUTcast status page: 12 listeners (10 unique), playing "Song Title". */
	static final String STATUS_PAGE = "<html><body>12,1,40,100,10,128,Song Title</body></html>";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The one AudioService instance, answering both the screen's bind and every player command
	 * that pump() delivers.
	 */
	final ServiceController<AudioService> player;
	final ActivityController<A> controller;
	/**
	 * Pre-incremented for each delivered start command, shared by the player and plain services.
	 */
	private int startId;

	ScreenDriver(Class<A> screen) {
		// A prepare time of 0 lets a tapped track reach Playing within the pump that follows the
		// tap.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		player = Robolectric.buildService(AudioService.class).create();
		// The screen's bindService for AudioService now gets this binder, so the screen and the
		// test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(new Intent("com.privinor.kidssong.audio.action.START")));
		// setup() runs the activity through create, start and resume, so it binds and may start
		// services; pump() then runs them.
		controller = Robolectric.buildActivity(screen).setup();
		pump();
	}

	A screen() {
		return controller.get();
	}

	AudioService service() {
		return player.get();
	}

	/** Runs every service the app started, in order, until none is left. */
	@SuppressWarnings("unchecked")
	void pump() {
		// Idles first so callbacks already posted, such as the bind's connection, run and can
		// start services.
		idle();
		Intent intent;
		// Each intent is taken off the started list as it is read, so each runs once; services
		// started while handling one are picked up by later turns.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls;
			try {
				// Every started intent must name a component class; a name that does not load ends
				// the test with an AssertionError.
				cls = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (cls == AudioService.class) {
				// Player commands go to the shared instance with a fresh start id, never to a new
				// service.
				player.get().onStartCommand(intent, 0, ++startId);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				// Each IntentService intent gets a fresh instance, and handleIntent runs its work
				// on this thread.
				Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
			} else {
				Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, ++startId);
			}
			idle();
		}
	}

	void idle() {
		// Runs only the tasks already due; unlike idleFor, the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	<V extends View> V view(int id) {
		return (V) screen().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	RecyclerView list() {
		return view(R.id.recycler);
	}

	/** The titles the rows show. */
	List<String> rows() {
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Each position needs a bound view holder, so this reads only rows the RecyclerView
			// has laid out.
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Taps the row at the position, as a finger does. */
	void tap(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		pump();
	}

	void click(int id) {
		view(id).performClick();
		pump();
	}

	void menu(int id) {
		shadowOf(screen()).clickMenuItem(id);
		pump();
	}

	Menu optionsMenu() {
		// The options menu is read from the screen's toolbar.
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	/** The context menu the row at the position offers. */
	ContextMenu longPress(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen());
		// createContextMenu asks the row and its listeners to fill the builder, the same call a
		// long press makes.
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	void choose(MenuItem item) {
		// Hands the item to the screen's handler directly, then runs what that starts.
		screen().onContextItemSelected(item);
		pump();
	}

	/** The text of the view in the dialog showing last. */
	String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must still be showing before its text is read.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The text the screen handed on to share. */
	String sharedText() {
		// Takes the next started activity, which must be the ACTION_SEND intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** A status page server on 127.0.0.1 that answers every request with the code and page. */
	static HttpServer statusServer(int code, String page, AtomicInteger hits) throws Exception {
		// Port 0 lets the system pick a free port; callers read it from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Counted before replying so callers can tell how many times the page was fetched.
			hits.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// A known body length is sent, so the response is not chunked.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Hands the screen a list of one live stream, "Radio", on the server, as its manager does
	 * after a load: the manager's current playlist, then PLAYLIST_LOADED.
	 */
	void handOverStream(HttpServer server, Consumer<Playlist> setCurrentPlaylist) {
		String name = screen().getClass().getSimpleName();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// For a screen class named Audio175915, substring(5) gives 175915, the same tail the
		// manager seeds use in their ids.
		builder.id = name + "/playlist_650584_652434_" + name.substring(5);
		// Goes through the caller's setter because each manager class keeps its own static current
		// playlist.
		setCurrentPlaylist.accept(builder.addTracks(
				new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" },
				new String[] { "Radio" }, new String[] { "" }, new String[] { "stream" }).build());
		// The screen reacts to this broadcast by taking up the list just set; pump() then runs
		// whatever it starts.
		app.sendBroadcast(new Intent("com.privinor.kidssong." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		pump();
		assertEquals(Arrays.asList("Radio"), rows());
	}

	/**
	 * Makes the screen again and shows the dialog on the new screen, as Android restores a managed
	 * dialog (Robolectric leaves it with the old screen): filled from what the new screen restored.
	 */
	void recreateShowing(int dialog) {
		controller.recreate();
		pump();
		// Called on the new screen, so the dialog is filled from the fields that screen restored.
		screen().showDialog(dialog);
		idle();
	}

	/**
	 * A live stream's track info from its status page, and the same after a rotation, from the
	 * saved fields with no new request.
	 */
	void checkLiveStreamTrackInfoSurvivesRotation(Consumer<Playlist> setCurrentPlaylist, Runnable openTrackInfo)
			throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = statusServer(200, STATUS_PAGE, hits);
		try {
			handOverStream(server, setCurrentPlaylist);
			openTrackInfo.run();
			// Stream name and song title separated by two line separators.
			String title = "Radio" + System.lineSeparator() + System.lineSeparator() + "Song Title";
			assertEquals(title, dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (10 unique)"));
			// The artist line is hidden for a live stream.
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
			recreateShowing(2);
			assertEquals(title, dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (10 unique)"));
			// One request in all: the dialog after the rotation came from saved fields, not a new
			// fetch.
			assertEquals(1, hits.get());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Taps a row: its track plays, with title, buttons, times, seek-bar range and current index;
	 * the player sends TRACK_CHANGED, then Preparing and Playing.
	 */
	void checkTappedTrackPlays(int position, String title) {
		// Cleared so only the broadcasts caused by the tap are examined.
		shadowOf(app).clearBroadcastIntents();
		tap(position);
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.privinor.kidssong.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				sent.add(intent.getStringExtra("com.privinor.kidssong.extra.STATE"));
			} else if ("com.privinor.kidssong.broadcast.TRACK_CHANGED".equals(intent.getAction())) {
				sent.add("TRACK_CHANGED");
			}
		}
		// TRACK_CHANGED must come before both state changes.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Playing"), sent);
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaylist().playerState);
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		// The 3000 ms track length shows as 0:03.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, ((SeekBar) view(R.id.seekbar)).getMax());
		// 1100 ms after the start, the current time shows 0:01.
		idleFor(1100);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals(position, service().getPlaylist().getCurrentIndex());
	}

	/** Pause, play, next and previous from the buttons on the first two tracks, then stop from the menu and next. */
	void checkButtonsAndMenu(String first, String second) {
		tap(0);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals(second, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(first, text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// A stopped track shows 0:00 as its current time.
		assertEquals("0:00", text(R.id.time_current));
		// Stopped, next only moves the current track.
		click(R.id.next);
		assertTrue(service().isStopped());
		// Next while stopped moves the index from 0 to 1 without playing.
		assertEquals(1, service().getPlaylist().getCurrentIndex());
	}

	/** Drags the seek bar of the track at the position to the time; the player and the time follow. */
	void checkSeek(int position, int millis, String shown) {
		tap(position);
		SeekBar seekBar = view(R.id.seekbar);
		// fromUser is true, as a drag reports, so the screen passes the position to the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		idle();
		assertEquals(shown, text(R.id.time_current));
		// The player reports the exact millisecond value the bar was dragged to.
		assertEquals(millis, service().getCurrentPosition());
	}

	/**
	 * Shuffle on from the button and off from the menu, repeat one from the button and all from the
	 * menu: toasts, the player, the stored modes, and the menu after the screen is made again.
	 */
	void checkShuffleAndRepeatKept() {
		// The screens keep their modes in this preferences file, under PLAYLIST_MODE and
		// REPEAT_MODE.
		SharedPreferences prefs = app.getSharedPreferences("com.privinor.kidssong.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// Made again, the screen must check the stored repeat mode in its options menu.
		controller.recreate();
		pump();
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	/** Leaves the screen and ends the player. */
	void finish() {
		// The activity goes through its ending lifecycle first, and pump() runs what it starts on
		// the way out; only then is the service destroyed.
		controller.pause().stop().destroy();
		pump();
		player.destroy();
	}
}
