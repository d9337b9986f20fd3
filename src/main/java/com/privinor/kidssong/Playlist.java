/*
 * Holds an ordered list of audio items with the current position, shuffle and repeat modes and
 * descriptive fields. PlaylistBuilder makes one from a screen's resource arrays, expanding M3U
 * entries from the assets or the web. PlaylistStorage writes it as JSON to app-private storage and
 * reads it back with its shuffle order and timestamp. advance and previous both go through moveBy,
 * which walks playSequence: the list order, or the cached shuffled order, remade whenever its
 * length no longer matches the list. Builder and storage each guard their state with a
 * synchronized moveTo that never leaves CANCELLED, so another thread can cancel their work.
 */
package com.privinor.kidssong;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, shared by reference between the screen, its adapter and the
 * AudioService. The current index points into the list as shown; under SHUFFLE, advance and
 * previous walk a shuffled play order instead of the list order.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a user's next/previous; COMPLETED is the end of a track, which ONE_TRACK repeats. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Shared by all playlists; only shuffle draws from it.
	 */
	private static final Random random = new Random();

	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** Assets sub-folder of the asset tracks; "" is the assets root. */
	String folder = "";
	String id;
	String name;
	/**
	 * The build time, or the timestamp read from storage; save writes it back unchanged, so a
	 * reloaded list keeps its first time.
	 */
	long loadedMillis;
	String description;
	String author;
	String artwork;
	String category;
	String language;
	String info;
	String ownerClassName;

	/**
	 * Never replaced after construction; build and fromJson each hand in a list of their own.
	 */
	private final List<AudioItem> items;
	/**
	 * Either -1 for no current track or a valid index, since setCurrentIndex and moveBy only store
	 * one of those.
	 */
	private int currentIndex = -1;
	/** Under SHUFFLE, order[n] is the index of the n-th track to play; null until shuffled. */
	private int[] order;


	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * True when the resource track list holds an entry that the manager must expand. The types
	 * array comes first.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Stops at the shorter array, so an entry with no type is never counted.
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if (isExpandableEntry(files[i], types[i])) {
				return true;
			}
		}
		return false;
	}

	/** An entry of type "playlist" with a file: an M3U list in the assets or on the web. */
	private static boolean isExpandableEntry(String file, String type) {
		return (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) && !TextUtils.isEmpty(file);
	}

	/**
	 * Called before the service's current track is carried over to a new playlist. Playlists hold
	 * no shared state, so there is nothing to prepare.
	 */
	static void prepareMerge() {
	}

	int size() {
		return items.size();
	}

	/** Null for any index out of range, -1 included. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range sets -1, no current track. */
	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		return (index == currentIndex);
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.matches, not equals; when a track appears twice, the first match
			// wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String uri) {
		// A null uri finds nothing, as the loop condition fails at once.
		for (int i = 0; (uri != null) && (i < items.size()); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * Moves to the next track of the play order. At the end of the list ALL_TRACKS starts over and
	 * OFF stays on the last track and returns false; ONE_TRACK stays on the current track when it
	 * completed, and starts over like ALL_TRACKS on a MANUAL move. With no current track it moves
	 * to the first one.
	 */
	boolean advance(AdvanceReason reason) {
		// ONE_TRACK keeps the current track only for a non-MANUAL advance with a valid current
		// index; with no current track it falls through to moveBy, which picks the first track of
		// the order.
		if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL) && isValidIndex(currentIndex)) {
			return true;
		}
		return moveBy(1);
	}

	/** Moves back in the play order; before the first track only a repeat mode wraps to the last. */
	boolean previous() {
		return moveBy(-1);
	}

	private boolean moveBy(int step) {
		// An empty list clears the current track and reports no move.
		if (items.isEmpty()) {
			currentIndex = -1;
			return false;
		}
		int[] sequence = playSequence();
		int position = -1;
		// Finds where the current track sits in the order; with currentIndex -1 the position stays
		// -1.
		for (int p = 0; p < sequence.length; p++) {
			if (sequence[p] == currentIndex) {
				position = p;
			}
		}
		// With no current track, both directions start at the head of the order, so previous()
		// also lands on the first track.
		if (position == -1) {
			currentIndex = sequence[0];
			return true;
		}
		position += step;
		// Example: with three tracks in list order and track 2 current, step +1 gives position 3;
		// OFF returns false and keeps track 2, a repeat mode wraps to position 0. Step -1 from
		// track 0 wraps to track 2 the same way.
		if ((position < 0) || (position >= sequence.length)) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = (position < 0) ? (sequence.length - 1) : 0;
		}
		currentIndex = sequence[position];
		return true;
	}

	/** The order tracks play in: the shuffled order under SHUFFLE (made on first use), else the list order. */
	private int[] playSequence() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order shorter or longer than the list is replaced before use, and the new one
			// again has the current track first.
			if ((order == null) || (order.length != items.size())) {
				shuffle();
			}
			return order;
		}
		// Outside SHUFFLE the list order is rebuilt on each call and a saved shuffled order is
		// left as it was, so switching back to SHUFFLE resumes it.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/**
	 * Makes a new random play order. The current track leads it, so the rest of the list plays
	 * after it.
	 */
	void shuffle() {
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		for (int i = newOrder.length - 1; i > 0; i--) {
			// Fisher–Yates: each position i, from the end down, swaps with a random position in
			// 0..i, giving every order the same chance.
			swap(newOrder, i, random.nextInt(i + 1));
		}
		// Example: drawn order [2,0,1] with current track 1 swaps positions 0 and 2 to give
		// [1,0,2]. With currentIndex -1 nothing matches and the order stays as drawn.
		for (int p = 0; p < newOrder.length; p++) {
			if (newOrder[p] == currentIndex) {
				swap(newOrder, 0, p);
			}
		}
		order = newOrder;
	}

	private static void swap(int[] array, int i, int j) {
		int value = array[i];
		array[i] = array[j];
		array[j] = value;
	}

	/** The same tracks, played in the same order. */
	boolean hasSameOrder(Playlist other) {
		// Compares the tracks position by position with AudioItem.areSame, then the play orders.
		if ((other == null) || (other.size() != size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		// Under SHUFFLE, playSequence may draw a new order for either list when its order is null
		// or stale, so this comparison can set their play order.
		return Arrays.equals(playSequence(), other.playSequence());
	}

	/** The same logical playlist (same id), though maybe another instance; false for null. */
	boolean matches(Playlist other) {
		// Two playlists whose ids are both null also match.
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/** This very object. */
	boolean isSameAs(Object other) {
		return (this == other);
	}


	/**
	 * Builds a playlist from a screen's four parallel string-arrays (files, titles, descriptions,
	 * types). An entry of type "playlist" names an M3U list, an asset under the playlist folder or
	 * an http(s) url, and is replaced by the tracks it lists. The asset folder is the first part of
	 * the id ("Audio175915/playlist_…" has its tracks in assets/Audio175915/). addTracks may block on
	 * the network, so the manager runs it on its worker thread; cancel() may be called from any
	 * thread meanwhile.
	 */
	public static class PlaylistBuilder {
		/**
		 * A builder goes PENDING, RUNNING, then FINISHED or FAILED; CANCELLED can be entered from
		 * any state and is never left.
		 */
		private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * The application context the screens hand to the builder; the manager's builder has none
		 * of its own and reads asset lists through it.
		 */
		private static volatile Context appContext;

		String id;
		String name;
		Playlist.ExpandMode expandMode = ExpandMode.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		/** 0 stamps the build time. */
		long loadedMillis;
		/**
		 * Passed through setCurrentIndex at build, so an index beyond the tracks becomes -1.
		 */
		int currentIndex = -1;
		String description;
		String author;
		String artwork;
		String category;
		String language;
		String info;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile, so a cancel made on another thread is seen by the worker's loop checks.
		 */
		private volatile State state = State.PENDING;


		public PlaylistBuilder(Context context) {
			// Keeps only the application context, so the static field holds no screen.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds the entries in order, each expandable entry replaced by the tracks of its list. An
		 * unreadable list fails the build, so build() returns null.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A builder cancelled beforehand stays CANCELLED, so the loop below adds nothing.
			moveTo(State.RUNNING);
			// The state test ends the loop after a cancel or after a list that failed to load.
			for (int i = 0; (i < files.length) && (state == State.RUNNING); i++) {
				// Shorter title, description and type arrays give null for the missing entries.
				String title = (i < titles.length) ? titles[i] : null;
				String description = (i < descriptions.length) ? descriptions[i] : null;
				String type = (i < types.length) ? types[i] : null;
				if ((expandMode == ExpandMode.AUTOMATIC) && isExpandableEntry(files[i], type)) {
					try {
						// The entry's description goes to every track of the list; its title is
						// not used.
						addList(files[i], description);
					} catch (IOException iox) {
						iox.printStackTrace();
						// FAILED ends the loop; the tracks added so far stay in the builder, but
						// build() returns null.
						moveTo(State.FAILED);
					}
				} else {
					items.add(new AudioItem(AudioItem.Type.parse(type), files[i], title, description));
				}
			}
			return this;
		}

		/**
		 * Reads an M3U list: one track per line, "#EXTINF:seconds,title" before a track gives its
		 * title (-1 seconds marks a live stream), other "#" lines are skipped. A relative track is
		 * taken relative to the list.
		 */
		private void addList(String source, String description) throws IOException {
			boolean web = source.startsWith("http://") || source.startsWith("https://");
			// Example: "lists/kids.m3u" gives "lists/", while a bare "kids.m3u" gives "".
			String listFolder = source.contains("/") ? source.substring(0, source.lastIndexOf('/') + 1) : "";
			HttpURLConnection connection = null;
			InputStream in;
			if (web) {
				connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				in = connection.getInputStream();
			} else {
				// Asset lists open under the id's asset folder: id "Audio1/x" with source
				// "lists/kids.m3u" opens "Audio1/lists/kids.m3u".
				String assetFolder = folderOf(id);
				in = appContext.getAssets().open(assetFolder.isEmpty() ? source : (assetFolder + "/" + source));
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String title = null;
				boolean live = false;
				String line;
				// State is checked before each line, so a cancel stops the read between lines.
				while ((state == State.RUNNING) && ((line = reader.readLine()) != null)) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// The title follows the first comma; an EXTINF line with no comma leaves
						// the next track untitled.
						title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
						live = line.startsWith("#EXTINF:-1");
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						AudioItem.Type type = live ? AudioItem.Type.STREAM : AudioItem.Type.URL;
						String uri = line;
						// A line with a scheme stays as written. Otherwise a leading "/" makes a
						// FILE path, a web list resolves it against its own URL, and an asset list
						// makes an ASSET path relative to the list.
						if (!line.contains("://")) {
							if (line.startsWith("/")) {
								type = AudioItem.Type.FILE;
							} else if (web) {
								uri = new URL(new URL(source), line).toString();
							} else {
								type = AudioItem.Type.ASSET;
								// The uri leaves out the id's asset folder; build stores that
								// separately as the playlist's folder.
								uri = listFolder + line;
							}
						}
						items.add(new AudioItem(type, uri, title, description));
						// Reset so that an EXTINF line applies only to the track right after it.
						title = null;
						live = false;
					}
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** Null when an expandable entry could not be read; works with no tracks at all. */
		Playlist build() {
			if (state == State.FAILED) {
				return null;
			}
			// A copy, so tracks added to the builder later do not reach this playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folderOf(id);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.loadedMillis = (loadedMillis != 0) ? loadedMillis : System.currentTimeMillis();
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.language = language;
			playlist.info = info;
			// Set before shuffle(), which moves the current track to the front of the new order.
			playlist.setCurrentIndex(currentIndex);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			moveTo(State.FINISHED);
			return playlist;
		}

		/** "Audio175915/playlist_…" gives "Audio175915"; an id with no folder part gives "". */
		private static String folderOf(String id) {
			// indexOf > 0 makes a leading slash count as no folder, so "/x" gives "".
			return ((id != null) && (id.indexOf('/') > 0)) ? id.substring(0, id.indexOf('/')) : "";
		}

		/** A cancel is final: no later step of the worker overwrites it. */
		private synchronized void moveTo(State next) {
			if (state != State.CANCELLED) {
				state = next;
			}
		}

		boolean isPending() {
			return (state == State.PENDING);
		}

		boolean isRunning() {
			return (state == State.RUNNING);
		}

		boolean isCancelled() {
			return (state == State.CANCELLED);
		}

		/**
		 * Stops addTracks at its next entry or list line. A web read that is waiting is not broken
		 * off (disconnecting from another thread can block the caller until the read returns); it
		 * ends with the next line or the read timeout.
		 */
		void cancel() {
			moveTo(State.CANCELLED);
		}
	}


	/**
	 * Reads and writes a playlist as JSON in the app-private files, with a timestamp: the time the
	 * playlist was built, so a list saved again on every visit still ages.
	 */
	public static class PlaylistStorage {
		/**
		 * A load goes LOADING, then LOADED or FAILED; a save goes SAVING, then SAVED or FAILED.
		 */
		enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread; load and save check it between their steps. */
		volatile LoaderState state = LoaderState.IDLE;
		/**
		 * The saved time: read from the file by load, or chosen by save as the playlist's
		 * loadedMillis, or now when that is 0.
		 */
		long timestamp;
		private Playlist playlist;


		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it cannot be
		 * read or parsed. A cancelled load returns with isCancelled() true.
		 */
		void load(Context context, String filename) throws IOException {
			// Returns at once, without throwing, when already cancelled.
			if (!moveTo(LoaderState.LOADING)) {
				return;
			}
			try (InputStream in = context.openFileInput(filename)) {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				char[] buffer = new char[4096];
				int count;
				// A cancel is seen after each read of up to 4096 chars; the method then returns
				// with state CANCELLED and no playlist read.
				while ((count = reader.read(buffer)) > 0) {
					if (state == LoaderState.CANCELLED) {
						return;
					}
					text.append(buffer, 0, count);
				}
				JSONObject json = new JSONObject(text.toString());
				// getLong throws JSONException when the timestamp is missing, which fails the
				// load.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				// Copying the stored time into loadedMillis lets a later save write the same time,
				// so the list ages from its first build.
				playlist.loadedMillis = timestamp;
				moveTo(LoaderState.LOADED);
			} catch (JSONException | IllegalArgumentException x) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Unreadable playlist file " + filename, x);
			} catch (IOException iox) {
				// FileNotFoundException, the missing-file case, is an IOException and passes
				// through here after FAILED is set.
				moveTo(LoaderState.FAILED);
				throw iox;
			}
		}

		/** Writes the playlist; a cancelled save throws, so it is not reported as saved. */
		void save(Context context, String filename) throws IOException {
			try {
				timestamp = (playlist.loadedMillis != 0) ? playlist.loadedMillis : System.currentTimeMillis();
				// The JSON is built before SAVING is entered, so a cancel made while it is built
				// still stops the write.
				byte[] text = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
				if (!moveTo(LoaderState.SAVING)) {
					// InterruptedIOException is an IOException, so the catch below runs; its
					// moveTo(FAILED) is refused and the state stays CANCELLED.
					throw new InterruptedIOException("Saving " + filename + " was cancelled");
				}
				// MODE_PRIVATE replaces any earlier file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(text);
				}
				moveTo(LoaderState.SAVED);
			} catch (JSONException jx) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Playlist not written to " + filename, jx);
			} catch (IOException iox) {
				moveTo(LoaderState.FAILED);
				throw iox;
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		private synchronized boolean moveTo(LoaderState next) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		boolean isCancelled() {
			return (state == LoaderState.CANCELLED);
		}

		boolean hasFailed() {
			return (state == LoaderState.FAILED);
		}

		boolean isLoading() {
			return (state == LoaderState.LOADING);
		}

		boolean isSaving() {
			return (state == LoaderState.SAVING);
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			// JSONObject.put with a null value removes the key, so null fields are absent from the
			// file and read back as null by text().
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("artwork", playlist.artwork);
			json.put("category", playlist.category);
			json.put("language", playlist.language);
			json.put("info", playlist.info);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			// The order is written only once the list has been shuffled; a list never shuffled
			// reloads with none.
			if (playlist.order != null) {
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				json.put("order", order);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("type", item.type.name());
				jsonItem.put("uri", item.uri);
				jsonItem.put("title", item.title);
				jsonItem.put("description", item.description);
				jsonItem.put("artist", item.artist);
				jsonItem.put("album", item.album);
				jsonItem.put("year", item.year);
				items.put(jsonItem);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			List<AudioItem> items = new ArrayList<>();
			JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				AudioItem item = new AudioItem(AudioItem.Type.parse(text(jsonItem, "type")), text(jsonItem, "uri"),
						text(jsonItem, "title"), text(jsonItem, "description"));
				item.artist = text(jsonItem, "artist");
				item.album = text(jsonItem, "album");
				item.year = text(jsonItem, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			// The "" default keeps a file with no folder key readable.
			playlist.folder = json.optString("folder", "");
			playlist.ownerClassName = text(json, "ownerClassName");
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.artwork = text(json, "artwork");
			playlist.category = text(json, "category");
			playlist.language = text(json, "language");
			playlist.info = text(json, "info");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// An index outside the tracks just read becomes -1.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			JSONArray order = json.optJSONArray("order");
			// An order whose length differs from the items is dropped; under SHUFFLE, playSequence
			// then draws a new one.
			if ((order != null) && (order.length() == items.size())) {
				playlist.order = new int[order.length()];
				for (int p = 0; p < order.length(); p++) {
					playlist.order[p] = order.getInt(p);
				}
			}
			return playlist;
		}

		/** A missing or null value is null (optString would give ""). */
		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
