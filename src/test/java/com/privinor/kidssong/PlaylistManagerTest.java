/*
 * Exercises the per-screen playlist manager IntentServices by passing intents built with intent()
 * straight to onHandleIntent, or to onStartCommand for CANCEL. Results are read from the
 * broadcasts, the manager class's static current playlist, its stored status and the JSON files in
 * the app's files directory. Each manager class keeps its current playlist in static state set
 * through setCurrentPlaylist, so every test sets it before handing in intents. broadcasts() clears
 * what it has read, so each assertion sees only what was sent since the previous call.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers driven by their intents as the screens send them: EXPAND, LOAD, SAVE and
 * CANCEL. Each test uses one manager variant (A = 15/16, B = 17, C = 18/19, D = 21).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by every manager's extras; only the action strings carry the screen number.
	 */
	private static final String EXTRA = "com.privinor.kidssong.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** An intent of screen nn; extras are given as name, value pairs. */
	private static Intent intent(String nn, String action, Object... extras) {
		Intent intent = new Intent("com.privinor.kidssong.Audio1759" + nn + ".PlaylistManager.action." + action);
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Integer) {
				intent.putExtra(EXTRA + extras[i], (int) (Integer) value);
			} else if (value instanceof Long) {
				intent.putExtra(EXTRA + extras[i], (long) (Long) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(EXTRA + extras[i], (boolean) (Boolean) value);
			} else {
				intent.putExtra(EXTRA + extras[i], (String) value);
			}
		}
		return intent;
	}

	/**
	 * The filename follows the Audio1759nn_playlist.json pattern, and the manager is asked to save
	 * as soon as the expand is done.
	 */
	private static Intent expandIntent(String nn, int files, int titles, int descriptions, int types) {
		return intent(nn, "EXPAND", "FILES_RES_ID", files, "TITLES_RES_ID", titles, "DESCRIPTIONS_RES_ID",
				descriptions, "TRACK_TYPES_RES_ID", types, "FILENAME", "Audio1759" + nn + "_playlist.json",
				"SAVE_AFTER_EXPANDING", true);
	}

	/** The seed a screen hands over before EXPAND: no tracks, only the key and modes. */
	private Playlist seed(String nn) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio1759" + nn + "/playlist_650584_652434_1759" + nn;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		return builder.build();
	}

	/** The broadcasts sent since the last call, as "ACTION" or "ACTION STATUS". */
	private List<String> broadcasts() {
		List<String> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Keeps only the action's part after its last dot, such as PLAYLIST_NOT_LOADED, and
			// appends the STATUS extra when there is one.
			result.add(action.substring(action.lastIndexOf('.') + 1) + ((status != null) ? " " + status : ""));
		}
		shadowOf(app).clearBroadcastIntents();
		return result;
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			// Type, uri and title in one string so whole lists compare in a single assertion.
			uris.add(playlist.getItem(i).type + " " + playlist.getItem(i).uri + " " + playlist.getItem(i).title);
		}
		return uris;
	}

	@Test
	public void expandThenSaveThenLoad() {
		Playlist seed = seed("15");
		Audio175915_PlaylistManager.setCurrentPlaylist(seed);
		// The service is built and created, but the intent is handed straight to onHandleIntent,
		// so the work runs on the test thread and is done when the call returns.
		Robolectric.buildIntentService(Audio175915_PlaylistManager.class).create().get().onHandleIntent(
				expandIntent("15", R.array.Audio175915_track_files, R.array.Audio175915_track_titles,
						R.array.Audio175915_track_descriptions, R.array.Audio175915_track_types));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The first broadcast carries the seed's id, tying the result to the request.
		assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Audio175915_PlaylistManager.getCurrentPlaylist();
		// Compared with matches, not the stricter isSameAs: the expanded list is a different
		// object carrying the seed's id.
		assertTrue(expanded.matches(seed));
		assertEquals("Audio175915", expanded.folder);
		// The "playlist" entry songs.m3u is replaced by the two tracks it lists.
		assertEquals(List.of("ASSET tone1.wav Tone C", "ASSET tone2.wav Tone E", "ASSET tone3.wav Tone G"), uris(expanded));
		assertTrue(new File(app.getFilesDir(), "Audio175915_playlist.json").length() > 0);

		// Index 2 is set before SAVE so the load can show the current index was written too.
		expanded.setCurrentIndex(2);
		Robolectric.buildIntentService(Audio175915_PlaylistManager.class).create().get()
				.onHandleIntent(intent("15", "SAVE", "FILENAME", "Audio175915_playlist.json"));
		// Clearing the static list means LOAD can only get its result from the file.
		Audio175915_PlaylistManager.setCurrentPlaylist(null);
		Robolectric.buildIntentService(Audio175915_PlaylistManager.class).create().get().onHandleIntent(
				intent("15", "LOAD", "FILENAME", "Audio175915_playlist.json", "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
		Playlist loaded = Audio175915_PlaylistManager.getCurrentPlaylist();
		// Matching but not the same object, so it was rebuilt from the file.
		assertTrue(loaded.matches(expanded) && !loaded.isSameAs(expanded));
		assertEquals(uris(expanded), uris(loaded));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Audio175915", loaded.folder);
		assertEquals(PlaylistStatus.FRESH, Audio175915_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() {
		// Built from screen 19's resources, so unlike the seeds it has tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
				.fromResources(app, R.array.Audio175919_track_files, R.array.Audio175919_track_titles,
						R.array.Audio175919_track_descriptions, R.array.Audio175919_track_types);
		builder.id = "Audio175919/playlist_650584_652434_175919";
		// 2 × 86400000 ms puts the stamp two days back, twice the one-day limit of the first LOAD
		// below.
		builder.loadedMillis = System.currentTimeMillis() - 2 * 86400000L;
		Audio175919_PlaylistManager.setCurrentPlaylist(builder.build());
		// One manager instance handles every intent of this test in turn.
		Audio175919_PlaylistManager manager = Robolectric.buildIntentService(Audio175919_PlaylistManager.class).create().get();
		// Saved now, but stamped with the time the list was built: two days ago.
		manager.onHandleIntent(intent("19", "SAVE", "FILENAME", "old.json"));
		manager.onHandleIntent(intent("19", "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 86400000L));
		manager.onHandleIntent(intent("19", "LOAD", "FILENAME", "none.json", "MAX_AGE_MILLISECS", 86400000L));
		// An empty filename with no age extra is reported as ERROR_LOADING, not as NOT_FOUND.
		manager.onHandleIntent(intent("19", "LOAD", "FILENAME", ""));
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
				"ERROR ERROR_LOADING"), broadcasts());
		// A maximum age of 0 (sent while track info is pending) turns the age check off.
		manager.onHandleIntent(intent("19", "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
	}

	@Test
	public void savingNoPlaylistIsAnError() {
		// With no current playlist, SAVE has nothing to write.
		Audio175921_PlaylistManager.setCurrentPlaylist(null);
		Robolectric.buildIntentService(Audio175921_PlaylistManager.class).create().get()
				.onHandleIntent(intent("21", "SAVE", "FILENAME", "Audio175921_playlist.json"));
		assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());
		// The error leaves no file behind.
		assertFalse(new File(app.getFilesDir(), "Audio175921_playlist.json").exists());
	}

	@Test
	public void aCancelBeforeTheExpandIsReportedOnce() {
		Audio175917_PlaylistManager.setCurrentPlaylist(seed("17"));
		Audio175921_PlaylistManager.setCurrentPlaylist(seed("21"));
		// Screens 17 and 21 run different manager variants, B and D.
		for (Class<? extends IntentService> manager : List.of(Audio175917_PlaylistManager.class,
				Audio175921_PlaylistManager.class)) {
			// Characters 9 and 10 of Audio1759NN_PlaylistManager are the screen number NN.
			String nn = manager.getSimpleName().substring(9, 11);
			// The EXPAND intent is queued with the service but not yet handled.
			IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager,
					expandIntent(nn, 0, 0, 0, 0)).create();
			// CANCEL arrives through onStartCommand before handleIntent runs the queued EXPAND;
			// exactly one CANCELLED_EXPANDING error must follow, with no expanded or saved
			// broadcast.
			service.get().onStartCommand(intent(nn, "CANCEL"), 0, 1);
			service.handleIntent();
			assertEquals(nn, List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		}
	}

	/** Screen 17's arrays with its first entry swapped for a list on a slow web server. */
	public static class WebListManager extends Audio175917_PlaylistManager {
		/**
		 * Static because Robolectric builds the manager from its class; it must be set before the
		 * build.
		 */
		static String listUrl;

		@Override
		public Resources getResources() {
			Resources real = super.getResources();
			// A wrapper over the same assets, metrics and configuration that overrides only
			// getStringArray.
			return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					String[] array = real.getStringArray(id);
					// Slot 0 of the files array becomes the web list's URL and slot 0 of the types
					// array becomes "playlist"; other arrays and other slots pass through.
					array[0] = (id == R.array.Audio175917_track_files) ? listUrl
							: (id == R.array.Audio175917_track_types) ? "playlist" : array[0];
					return array;
				}
			};
		}
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		// requested opens once the first entry is sent; finish lets the handler send the rest.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch finish = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// A response length of 0 makes the server send the body chunked, so it can arrive in
			// two parts with a wait between.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write("#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			requested.countDown();
			try {
				// The rest of the list comes only after the CANCEL.
				finish.await(20, TimeUnit.SECONDS);
				out.write("#EXTINF:1,More\nmore.wav\n".getBytes(StandardCharsets.UTF_8));
			} catch (InterruptedException ignored) {
			}
			exchange.close();
		});
		server.start();
		try {
			WebListManager.listUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			Audio175917_PlaylistManager.setCurrentPlaylist(seed("17"));
			WebListManager manager = Robolectric.buildIntentService(WebListManager.class).create().get();
			// EXPAND runs on its own thread because it blocks reading the list, leaving the test
			// thread free to send CANCEL.
			Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent("17", R.array.Audio175917_track_files,
					R.array.Audio175917_track_titles, R.array.Audio175917_track_descriptions,
					R.array.Audio175917_track_types)));
			worker.start();
			assertTrue(requested.await(20, TimeUnit.SECONDS));
			// While the first chunk is in and the rest held back, the stored status is EXPANDING.
			assertEquals(PlaylistStatus.EXPANDING, Audio175917_PlaylistManager.readStatus(app));
			// CANCEL goes in while the expand is blocked; finish is then released so the read can
			// return and see it.
			manager.onStartCommand(intent("17", "CANCEL"), 0, 1);
			finish.countDown();
			// Waits up to 10 s; isAlive then shows the expand really ended.
			worker.join(10000);
			assertFalse(worker.isAlive());
			assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
			// The cancelled expand leaves a current playlist with no tracks.
			assertEquals(0, Audio175917_PlaylistManager.getCurrentPlaylist().size());
		} finally {
			// Counted down again here so a failed assertion does not leave the handler waiting its
			// full 20 s before the server stops.
			finish.countDown();
			server.stop(0);
		}
	}
}
