/*
 * Downloads one file per request on the IntentService worker thread, one request at a time, and
 * reports each outcome as a broadcast keyed by the source URI. onStartCommand records cancel
 * requests at once in a synchronized set. download checks that set before connecting and after
 * each read buffer, and the queued CANCEL intent removes its URI again when its turn comes. A
 * download first refuses an existing file unless overwriting, then checks for a cancel, connects,
 * checks status and type, announces DOWNLOADING, copies the body and reports the result.
 */
package com.privinor.kidssong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file over HTTP per intent, one after another, and tells of it in broadcasts
 * within the app: DOWNLOADING when the answer has been accepted and its bytes start to come,
 * then DOWNLOADED, CANCELLED or ERROR. A file that is not complete is not left behind.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.privinor.kidssong.FileDownloader.action.CANCEL";

	/**
	 * URIs whose download is to stop. Written from onStartCommand on the main thread and read on
	 * the worker thread.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is noted here, on the main thread, because onHandleIntent runs intents one at a
		// time: a queued cancel would only arrive after the running download ended. The intent
		// still joins the queue, and its turn there, after that download, clears the note.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
			// A cancel without a URI is not recorded.
			if (fromUri != null) cancelledUris.add(fromUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fromUri = intent.getStringExtra("com.privinor.kidssong.extra.FROM_URI");
		// A CANCEL intent only clears its note, so a later download of the same URI is not stopped
		// by it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUris.remove(fromUri);
		} else if (fromUri != null) {
			download(fromUri, intent.getStringExtra("com.privinor.kidssong.extra.TO_PATH"),
					intent.getStringExtra("com.privinor.kidssong.extra.ACCEPT_HEADER"),
					intent.getBooleanExtra("com.privinor.kidssong.extra.OVERWRITE", false),
					intent.getStringArrayListExtra("com.privinor.kidssong.extra.UNACCEPTABLE_MIME_TYPES"),
					intent.getBooleanExtra("com.privinor.kidssong.extra.AUTOPLAY", false));
		}
	}

	/**
	 * Without overwrite, a file already at toPath is kept and the download refused. An answer
	 * whose Content-Type (without parameters) is in unacceptables is refused before anything is
	 * written.
	 */
	private void download(String fromUri, String toPath, String accept, boolean overwrite,
			ArrayList<String> unacceptables, boolean autoPlay) {
		File toFile = new File(toPath);
		// The existing-file check comes first, so a cancelled request for such a file reports
		// ERROR, not CANCELLED.
		if (!overwrite && toFile.exists()) {
			sendError(fromUri, getString(R.string.download_file_exists, toPath));
			return;
		}
		// Catches a cancel made while this request still waited in the queue, before any
		// connection is opened.
		if (cancelledUris.contains(fromUri)) {
			sendCancelled(fromUri);
			return;
		}
		HttpURLConnection connection = null;
		boolean writing = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Connecting must finish within 15 s and each read within 30 s; a stalled read ends as
			// an IOException and so as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if ((accept != null) && (accept.length() > 0)) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 2xx answers are downloaded; a 404, for example, gives an ERROR built from the
			// code and the response message.
			if ((code < 200) || (code > 299)) {
				sendError(fromUri, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
				return;
			}
			String mimeType = connection.getContentType();
			// Example: "audio/mpeg; charset=UTF-8" becomes "audio/mpeg"; a missing type becomes ""
			// and matches only an empty entry.
			mimeType = mimeType != null ? mimeType.split(";")[0].trim() : "";
			if (unacceptables != null) {
				for (String unacceptable : unacceptables) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						sendError(fromUri, getString(R.string.download_refused_type, mimeType));
						return;
					}
				}
			}

			// Sent once status and type are accepted, before the body is opened; it carries the
			// target path.
			Intent downloading = newBroadcast("com.privinor.kidssong.FileDownloader.broadcast.DOWNLOADING", fromUri);
			downloading.putExtra("com.privinor.kidssong.extra.TO_PATH", toPath);
			sendBroadcast(downloading);

			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(toFile);
				// Set only after FileOutputStream has opened the file, which truncates it; an
				// error before that point leaves a file already at toPath untouched.
				writing = true;
				try {
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1; ) {
						// Checked per buffer of up to 8192 bytes; a cancel during a blocking read
						// takes effect when that read returns or times out.
						if (cancelledUris.contains(fromUri)) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, count);
					}
				} finally {
					// Both streams are closed before any result is sent, so the file is complete
					// on disk when DOWNLOADED goes out.
					out.close();
				}
			} finally {
				in.close();
			}
			if (cancelled) {
				// The partial file is deleted before CANCELLED is sent.
				toFile.delete();
				sendCancelled(fromUri);
			} else {
				Intent downloaded = newBroadcast("com.privinor.kidssong.FileDownloader.broadcast.DOWNLOADED", fromUri);
				downloaded.putExtra("com.privinor.kidssong.extra.TO_PATH", toPath);
				// AUTOPLAY is passed on unchanged from the request for the receiver to act on.
				downloaded.putExtra("com.privinor.kidssong.extra.AUTOPLAY", autoPlay);
				sendBroadcast(downloaded);
			}
		} catch (IOException e) {
			// Only a file this download began to write is removed
			if (writing) toFile.delete();
			sendError(fromUri, getString(R.string.download_failed, e.toString()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private Intent newBroadcast(String action, String fromUri) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.privinor.kidssong.extra.FROM_URI", fromUri);
		return broadcast;
	}

	private void sendCancelled(String fromUri) {
		sendBroadcast(newBroadcast("com.privinor.kidssong.FileDownloader.broadcast.CANCELLED", fromUri));
	}

	private void sendError(String fromUri, String message) {
		Intent broadcast = newBroadcast("com.privinor.kidssong.FileDownloader.broadcast.ERROR", fromUri);
		broadcast.putExtra("com.privinor.kidssong.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcast);
	}
}
