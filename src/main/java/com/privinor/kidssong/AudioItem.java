/*
 * Describes one playlist track and how the player treats it. Type.parse maps track-type words to
 * kinds; matches and areSame decide whether two items are the same track; hasWebUri and
 * isCacheable gate sharing and caching. Items are Parcelable so they can travel in intents and
 * bundles.
 */
package com.privinor.kidssong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a web link, a file path, or an asset file name relative to
 * the playlist's folder; it is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, one word of a screen's track types array: "asset", "file", "url",
	 * "stream" (a live stream) or "playlist" (an M3U list the manager expands into its tracks).
	 * An unknown or empty word is read as "file".
	 */
	public enum Type {
		ASSET, FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return (this == STREAM);
		}

		/**
		 * Trims and ignores case, so " Url " gives URL and null gives FILE.
		 */
		static Type parse(String word) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase((word != null) ? word.trim() : "")) {
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Mutable, package-private fields; artist, album and year are not in the constructor and are
	 * set afterwards.
	 */
	String title;
	String artist;
	String album;
	String year;
	String description;
	String uri;
	Type type;


	public AudioItem(Type type, String uri, String title, String description) {
		// A null type becomes FILE, so type is never null and writeToParcel can call type.name().
		this.type = (type != null) ? type : Type.FILE;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/**
	 * A sentinel with no uri, so it matches no real item.
	 */
	static AudioItem empty() {
		return new AudioItem(Type.FILE, null, null, null);
	}

	/**
	 * Null-safe: two nulls are the same, a null and an item are not.
	 */
	static boolean areSame(AudioItem a, AudioItem b) {
		// Two separate empty() items are not the same, since matches needs a uri.
		return (a == b) || ((a != null) && a.matches(b));
	}

	/**
	 * Same track: same kind and same uri. False for null and for the empty item.
	 */
	boolean matches(AudioItem other) {
		// The kind counts too: the same link as URL and as STREAM are different tracks.
		return (other != null) && (uri != null) && (type == other.type) && uri.equals(other.uri);
	}

	/** True for an http or https link, which is worth appending to share text. */
	boolean hasWebUri() {
		// Only URL, STREAM and PLAYLIST items with an http or https uri pass.
		return (type != Type.ASSET) && (type != Type.FILE) && (uri != null)
				&& (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Only a web file that is not a live stream can be downloaded into the audio cache. */
	boolean isCacheable() {
		return (type == Type.URL) && hasWebUri();
	}

	boolean isAsset() {
		return (type == Type.ASSET);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the four reads follow the write order
			// type, uri, title, description; the other three are read after.
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
