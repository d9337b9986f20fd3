/*
 * Drives AudioCacheService through its action intents against a local HTTP server with three
 * routes: an MP3 that records the Accept header, an HTML page, and a slow route that sends its
 * body 400 times. command sends one intent to the service, then pump runs each IntentService the
 * app has started, such as FileDownloader. pump idles the main looper between them, so the
 * broadcasts they send can start more. The tests then read the service's cache state, the files on
 * disk and the last broadcast of each action. The cancel test instead runs the downloader on its
 * worker thread and polls with await.
 */
package com.privinor.kidssong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.privinor.kidssong.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService by its intents, as a caller does, and runs the services it starts
 * against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the service's action, extra and broadcast names.
	 */
	private static final String P = "com.privinor.kidssong.";
	/**
	 * The body of the audio routes; cached files are compared with it byte for byte.
	 */
	private static final byte[] AUDIO = "ID3 not really audio, but bytes".getBytes();

	/**
	 * One Accept header per request to /a.mp3, so its size counts the downloads; the list must be
	 * thread-safe because handlers run on pool threads.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService acs;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port; url reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", ex -> {
			accepts.add(ex.getRequestHeaders().getFirst("Accept"));
			send(ex, "audio/mpeg", AUDIO, 1);
		});
		server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), 1));
		// 400 writes 25 ms apart take about ten seconds, which leaves time to cancel in the middle
		// of a download.
		server.createContext("/slow", ex -> send(ex, "audio/mpeg", AUDIO, 400));
		// A thread pool keeps the slow route from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		acs = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Sends the body the given number of times, 25 ms apart after the first. */
	private static void send(HttpExchange ex, String type, byte[] body, int times) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A single write gets its exact Content-Length; for repeated writes the length is 0, which
		// HttpServer sends chunked, so the total needs no advance size.
		ex.sendResponseHeaders(200, times == 1 ? body.length : 0);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < times; i++) {
				if (i > 0) sleep(25);
				out.write(body);
				out.flush();
			}
		} catch (IOException gone) {
			// the client stopped reading
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted sleep fails the test instead of being ignored.
			throw new AssertionError(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(String action, String key, String value) {
		// Every command uses start id 1 and carries one string extra, named with the prefix.
		acs.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + key, value), 0, 1);
		pump();
	}

	/** Runs every service started so far, and those their broadcasts start in turn. */
	@SuppressWarnings("unchecked")
	private void pump() {
		// Idled first, so that work posted by the command itself is done before the started
		// services are taken.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the started services in order until none is left; each one handled may broadcast
		// and so start another.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				// The class is loaded by its component name and handled here on the test thread,
				// not on a worker thread.
				Class<IntentService> cls = (Class<IntentService>) Class.forName(i.getComponent().getClassName());
				Robolectric.buildIntentService(cls, i).create().handleIntent();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** For work on other threads: idles the main looper until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// Polls every 10 ms for up to 10 seconds, idling the main looper on each turn so that
		// callbacks posted from the other thread are delivered.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Later matches replace earlier ones, so the most recent broadcast of the action is
			// returned.
			if ((P + action).equals(i.getAction())) last = i;
		}
		return last;
	}

	private static String extra(Intent intent, String key) {
		return intent.getStringExtra(P + "extra." + key);
	}

	@Test
	public void downloadKeepsTheFileAndASecondDownloadFindsItInTheCache() throws IOException {
		String url = url("/a.mp3");
		command("DOWNLOAD", "FROM_URI", url);
		String path = acs.getFilePath(url);
		assertTrue(path.startsWith(acs.getCacheDirPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(List.of("audio/*"), accepts);
		assertTrue(acs.getItem(url).completed);
		assertEquals(CacheState.DOWNLOADED, acs.getItem(url).state);
		Intent downloaded = lastBroadcast("AudioCache.broadcast.DOWNLOADED");
		assertEquals(url, extra(downloaded, "FROM_URI"));
		assertEquals(path, extra(downloaded, "TO_PATH"));

		command("DOWNLOAD", "FROM_URI", url);
		// The second request is answered from the cache with the same path and no new fetch, as
		// the count of one request below shows.
		assertEquals(path, extra(lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE"), "TO_PATH"));
		assertEquals(CacheState.READY, acs.getStatus(url));
		assertEquals(1, accepts.size());

		// OVERWRITE fetches again, to a new path: the downloader never writes over a file
		acs.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.OVERWRITE", true), 0, 2);
		// Start id 2; the intent also asks for OVERWRITE.
		pump();
		assertEquals(2, accepts.size());
		assertNotEquals(path, acs.getFilePath(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(acs.getFilePath(url)).toPath()));
		assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
	}

	@Test
	public void refusedAnswersEndInErrorWithNoFileKept() {
		String page = url("/page");
		command("DOWNLOAD", "FROM_URI", page);
		// An HTML answer is refused: the status is ERROR and no file is left behind.
		assertEquals(CacheState.ERROR, acs.getStatus(page));
		assertFalse(acs.isCached(page));
		assertFalse(new File(acs.getFilePath(page)).exists());
		// The ERROR broadcast's FILE extra holds the content type that was refused.
		assertTrue(extra(lastBroadcast("AudioCache.broadcast.ERROR"), "FILE").contains("text/html"));

		String missing = url("/missing.mp3");
		// No context matches /missing.mp3, so the server answers 404.
		command("DOWNLOAD", "FROM_URI", missing);
		assertEquals(CacheState.ERROR, acs.getStatus(missing));
		assertFalse(new File(acs.getFilePath(missing)).exists());
		assertTrue(extra(lastBroadcast("AudioCache.broadcast.ERROR"), "FILE").contains("404"));
	}

	@Test
	public void theDownloaderKeepsAFileAlreadyAtThePath() throws IOException {
		File kept = new File(app.getFilesDir(), "kept.mp3");
		Files.write(kept.toPath(), "old".getBytes());
		// Calls the downloader directly, bypassing the cache, with OVERWRITE false and a target
		// path that already exists.
		Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/a.mp3"))
				.putExtra(P + "extra.TO_PATH", kept.getPath()).putExtra(P + "extra.OVERWRITE", false);
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
		assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
		// Refused before any request is made.
		assertTrue(accepts.isEmpty());
		// The error message names the path that was kept.
		assertTrue(extra(lastBroadcast("FileDownloader.broadcast.ERROR"), "ERROR_MESSAGE").contains(kept.getPath()));
	}

	@Test
	public void cancelStopsTheRunningDownloadAndRemovesItsFile() {
		String url = url("/slow");
		acs.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
		// The downloader's start intent is taken before anything could run it inline.
		Intent request = shadowOf(app).getNextStartedService();
		// Started as the system starts it, the download runs on the service's own worker thread
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1);
		File file = new File(acs.getFilePath(url));
		// Waits until some bytes are on disk, so that the cancel lands in the middle of the
		// download.
		await(() -> acs.getStatus(url) == CacheState.DOWNLOADING && file.length() > 0);

		acs.cancelDownload(url);
		// The cancel reaches the downloader as a second start command taken from the
		// started-services queue.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		await(() -> acs.getStatus(url) == CacheState.CANCELLED);
		// The partial file is removed and no DOWNLOADED is ever broadcast.
		assertFalse(file.exists());
		assertNull(lastBroadcast("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFileOrSaysWhyNot() throws IOException {
		String url = url("/a.mp3");
		command("DOWNLOAD", "FROM_URI", url);
		String path = acs.getFilePath(url);
		command("DELETE", "FROM_URI", url);
		// The delete finishes on another thread, so the test waits for its broadcast.
		await(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		// The entry is kept but no longer completed, and its state goes back to READY.
		assertFalse(acs.getItem(url).completed);
		assertEquals(CacheState.READY, acs.getItem(url).state);
		assertEquals(path, extra(lastBroadcast("AudioCache.broadcast.DELETED"), "TO_PATH"));

		// A non-empty directory in the file's place cannot be deleted
		String other = url("/a.mp3?other");
		command("DOWNLOAD", "FROM_URI", other);
		File blocked = new File(acs.getFilePath(other));
		// The cached file is replaced by a directory that holds a file, so the delete cannot
		// succeed.
		assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "x").createNewFile());
		command("DELETE", "FROM_URI", other);
		await(() -> lastBroadcast("AudioCache.broadcast.ERROR") != null);
		Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
		assertEquals(other, extra(error, "FILE"));
		// The message comes from the unable_to_delete_file string, filled with the blocked path.
		assertEquals(app.getString(R.string.unable_to_delete_file, blocked.getPath()), extra(error, "ERROR_MESSAGE"));
		// After the failed delete the entry still counts as cached.
		assertTrue(acs.isCached(other));
	}

	@Test
	public void savedItemsComeBackInAFreshServiceAndWhenSwitchingFiles() {
		String url = url("/a.mp3");
		command("DOWNLOAD", "FROM_URI", url);
		String path = acs.getFilePath(url);
		command("SAVE_CACHE", "FILENAME", "one.dat");
		assertEquals("one.dat", extra(lastBroadcast("AudioCache.broadcast.SAVED"), "FILENAME"));
		// The first service is destroyed, so the second one can learn of the item only from
		// one.dat.
		controller.destroy();

		acs = Robolectric.buildService(AudioCacheService.class).create().get();
		command("LOAD_CACHE", "FILENAME", "one.dat");
		assertEquals("one.dat", extra(lastBroadcast("AudioCache.broadcast.LOADED"), "FILENAME"));
		assertTrue(acs.isCached(url));
		assertEquals(path, acs.getFilePath(url));
		// The loaded item keeps both its path and its DOWNLOADED state.
		assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));

		// one.dat is saved before two.dat, which has no file yet, loads as an empty map
		acs.requestFile("two.dat");
		pump();
		// two.dat has no file yet, so the map loaded from it is empty and lacks the URL.
		assertFalse(acs.containsItem(url));
		acs.requestFile("one.dat");
		pump();
		assertTrue(acs.isCached(url));
		// Leaving two.dat for one.dat wrote two.dat to disk, even though it holds no items.
		assertTrue(new File(app.getFilesDir(), "two.dat").exists());
	}
}
