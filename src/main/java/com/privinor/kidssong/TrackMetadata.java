/*
 * Holds one unchangeable status snapshot: the counts and bitrate as public final ints, the song
 * title behind a getter.
 */
package com.privinor.kidssong;

/**
 * The server status of a live stream, as a SHOUTcast v1 server gives it on its 7.html page. The
 * one shared instance returned by empty() stands for "no status"; callers compare with it by
 * identity.
 */
public class TrackMetadata {
	/**
	 * Every number is 0, so status reads as off air, and the title is empty; only identity with
	 * empty() tells it from a real status whose values are all zero.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is on air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * The values in the order of the 7.html line.
	 */
	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The title of the song on air; never null, empty when unknown.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
