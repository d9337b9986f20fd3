/*
 * Tests the two track-info tasks through one recording listener. MetadataFetchTask reads a status
 * page from a local HTTP server, and FileMetadataTask reads tags that the shadow retriever
 * registers for a cache file. The tasks run inline on the test thread, and their listener calls
 * are delivered when the main looper idles. Each call is written as one string into calls, so a
 * test compares the exact sequence of calls.
 */
package com.privinor.kidssong;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info tasks: a live stream's 7.html status, a file's tags, errors and
 * cancel. The tasks run on the test thread; their listener calls come when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Each test gets a fresh instance, so this list starts empty. fetchStatus also clears it.
	 */
	private final List<String> calls = new ArrayList<>();
	private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		@Override
		public void onMetadataRetrieved(TrackMetadata m) {
			// The status fields are joined in listener order, ending with the song title.
			calls.add("metadata " + m.currentListeners + "," + m.status + "," + m.peakListeners + ","
					+ m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate + "," + m.getSongTitle());
		}

		@Override
		public void onTagsRetrieved(String title, String artist, String album, String year) {
			calls.add("tags " + title + "|" + artist + "|" + album + "|" + year);
		}

		@Override
		public void onError() {
			calls.add("error");
		}
	};
	private HttpServer server;
	/**
	 * The handler reads code and page at request time, so they must be set before a task runs.
	 */
	private int code;
	private String page;

	@Before
	public void setUp() throws Exception {
		// Background work now runs inside execute() itself, which leaves only the result delivery
		// waiting on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served. Because the task is given ".../stream", a metadata result shows
		// it asks for /7.html on the same host.
		server.createContext("/7.html", exchange -> {
			// The body is encoded first so the Content-Length is its byte count.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Sets the response the server will give, then runs a fetch and returns what the listener
	 * recorded.
	 */
	private List<String> fetchStatus(int code, String page) {
		this.code = code;
		this.page = page;
		calls.clear();
		new MetadataFetchTask(listener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		shadowOf(getMainLooper()).idle();
		return calls;
	}

	/**
	 * The file exists only so there is a real path. Its four bytes are not parsed, since tags come
	 * from entries added for that path.
	 */
	private File file(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {'R', 'I', 'F', 'F'});
		}
		return file;
	}

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song A");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
	}

	@Test
	public void liveStreamGetsTheSevenValuesOfItsStatusPage() {
		// The page text is read in listener order as 12, 1, 40, 100, 10 and 128, and the title
		// keeps its inner comma, giving "Hello, World".
		assertEquals(List.of("metadata 12,1,40,100,10,128,Hello, World"),
				fetchStatus(200, "<html><body>12,1,40,100,10,128,Hello, World</body></html>"));
	}

	@Test
	public void unreadableStatusPageGivesError() {
		// Text that is not a comma-separated status line produces exactly one error call and no
		// metadata.
		assertEquals(List.of("error"), fetchStatus(200, "<html><body>Not a status line</body></html>"));
	}

	@Test
	public void fileTagsReachTheListener() throws Exception {
		File file = file("a.wav");
		addTags(DataSource.toDataSource(file.getPath()));
		new FileMetadataTask(listener).execute(file.getPath());
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of("tags Song A|Ann|First|2001"), calls);
	}

	@Test
	public void fileWithoutTagsGivesEmptyValues() throws Exception {
		new FileMetadataTask(listener).execute(file("b.wav").getPath());
		shadowOf(getMainLooper()).idle();
		// With no tags registered, all four values arrive as empty strings, not "null".
		assertEquals(List.of("tags |||"), calls);
	}

	@Test
	public void cancelledTaskCallsNothing() throws Exception {
		FileMetadataTask task = new FileMetadataTask(listener);
		task.execute(file("c.wav").getPath());
		// The background step has already run inside execute(), but cancelling before the looper
		// idles stops the result from reaching the listener.
		task.cancel(true);
		shadowOf(getMainLooper()).idle();
		assertEquals(List.of(), calls);
	}
}
