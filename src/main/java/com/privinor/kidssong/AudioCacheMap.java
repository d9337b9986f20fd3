/*
 * Keeps a LinkedHashMap from URI to CacheItem, so JSON and parcels list items in the order they
 * were first added. setStatus and setSizeAndStatus create missing items and report real status
 * changes to the listener; the other setters only change items already present. generateFilePath
 * picks unused file names in cacheDir. The parcel and JSON forms carry cacheDir plus each item's
 * uri, completed flag, state, file path and size.
 */
package com.privinor.kidssong;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.privinor.kidssong.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: a CacheItem for each URI, and the directory the downloaded files go to.
 * It is handed between the services as a Parcelable and kept on disk as JSON (toJson, fromJson).
 * The listener belongs to the holder of the map and is neither parcelled nor stored.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	/** Stands for "no map"; compared by identity and never changed. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept; writeToParcel and toJson walk the items in this order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private String cacheDir;
	private CacheChangeListener listener;

	/**
	 * A map with no items, whose files go to the app's own folder on external storage (see
	 * CachePrefs.isStorageAvailable).
	 */
	public AudioCacheMap() {
		cacheDir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.privinor.kidssong/cache/audio").getPath();
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI is not added to the map by this lookup.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// Both the completed flag and a non-empty path are needed: an item marked completed with
		// an empty path still answers false.
		return (item != null) && item.completed && (item.filePath.length() > 0);
	}

	@Override
	public CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.filePath : "";
	}

	@Override
	public String getFileName(String uri) {
		String path = getFilePath(uri);
		// For "/x/cache/audio/1a2b.mp3" this gives "1a2b.mp3"; no item or an empty path gives "".
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public String getCacheDirPath() {
		return cacheDir;
	}

	/**
	 * The name is made from the URI's hash, with the extension of its last path segment. A number
	 * is added while a file lies at the path or another item holds it.
	 */
	@Override
	public String generateFilePath(String uri) {
		// toHexString treats the hash as unsigned, so the name never carries a minus sign and has
		// at most eight hex digits.
		String base = Integer.toHexString(uri.hashCode());
		String ext = "";
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		// The extension is kept only when it is 1 to 5 letters or digits. "song.mp3" keeps ".mp3",
		// "a.tar.gz" keeps ".gz", and "name." or "x.flac-hd" keep none. A URI with no path segment
		// gets no extension.
		if ((dot >= 0) && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
			ext = segment.substring(dot);
		}
		String path = new File(cacheDir, base + ext).getPath();
		// With base.mp3 on disk, this tries base-1.mp3, base-2.mp3 and so on. A file already on
		// disk always counts as taken, even if it is this URI's own.
		for (int n = 1; new File(path).exists() || isPathTaken(path, uri); n++) {
			path = new File(cacheDir, base + "-" + n + ext).getPath();
		}
		return path;
	}

	private boolean isPathTaken(String path, String uri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// Only other URIs' stored paths count, so two URIs whose hashes collide still get
			// different names before either file exists.
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath)) return true;
		}
		return false;
	}

	@Override
	public void setStatus(String uri, CacheState newStatus) {
		CacheItem item = addItem(uri);
		// Setting the status an item already has does not call the listener.
		if (item.state != newStatus) {
			item.state = newStatus;
			if (listener != null) listener.onStatusChanged(uri, newStatus);
		}
	}

	/**
	 * Apart from fromJson and the parcel creator, this is the only way an item enters the map; a
	 * new one starts with CacheItem's defaults.
	 */
	private CacheItem addItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setSize(String uri, int newSize) {
		CacheItem item = items.get(uri);
		// Unknown URIs are ignored here, unlike in setStatus.
		if (item != null) item.size = newSize;
	}

	@Override
	public void setSizeAndStatus(String uri, int newSize, CacheState newStatus) {
		// The size is set first, so the listener sees it with the new status.
		addItem(uri).size = newSize;
		setStatus(uri, newStatus);
	}

	@Override
	public void setFilePath(String uri, String newPath) {
		CacheItem item = items.get(uri);
		// A null path is stored as "", which keeps isCached and getFileName working on length().
		if (item != null) item.filePath = newPath != null ? newPath : "";
	}

	@Override
	public void setCompleted(String uri, boolean completed) {
		CacheItem item = items.get(uri);
		if (item != null) item.completed = completed;
	}

	@Override
	public void setListener(CacheChangeListener listener) {
		this.listener = listener;
	}

	JSONObject toJson() throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			list.put(new JSONObject().put("uri", entry.getKey()).put("completed", item.completed)
					.put("state", item.state.name()).put("filePath", item.filePath)
					.put("size", item.size));
		}
		return new JSONObject().put("cacheDir", cacheDir).put("items", list);
	}

	/**
	 * Throws JSONException, or IllegalArgumentException for an unknown state name.
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// A missing cacheDir keeps the external-storage default from the constructor. The items
		// array is required, and its absence throws JSONException.
		map.cacheDir = json.optString("cacheDir", map.cacheDir);
		JSONArray list = json.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.completed = entry.getBoolean("completed");
			item.state = CacheState.valueOf(entry.getString("state"));
			item.filePath = entry.getString("filePath");
			item.size = entry.getInt("size");
			// A URI listed twice keeps the later entry.
			map.items.put(entry.getString("uri"), item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// CREATOR must read these fields in exactly this order, so a change here needs the same
		// change there.
		out.writeString(cacheDir);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.completed ? 1 : 0);
			out.writeString(item.state.name());
			out.writeString(item.filePath);
			out.writeInt(item.size);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.cacheDir = in.readString();
			// The count written first bounds the loop. valueOf throws IllegalArgumentException for
			// a state name this enum does not have.
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readString();
				CacheItem item = new CacheItem();
				item.completed = in.readInt() != 0;
				item.state = CacheState.valueOf(in.readString());
				item.filePath = in.readString();
				item.size = in.readInt();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
