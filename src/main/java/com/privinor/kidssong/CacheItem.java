/*
 * Holds the entry of one cached URI as package fields that the cache code sets directly; a new
 * item starts in state NONE with an empty path.
 */
package com.privinor.kidssong;

/**
 * One entry of the audio cache map: where the file of a URI lies, whether it has been fully
 * downloaded, and the state the item is in.
 */
public class CacheItem {
	/**
	 * Sent by name in the AudioCache STATUS_CHANGE broadcast and read back by that name, so the
	 * names are fixed.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The file at filePath holds the whole download. */
	boolean completed;
	CacheState state = CacheState.NONE;
	/**
	 * Empty rather than null while no file is assigned.
	 */
	String filePath = "";
	int size;

	/**
	 * A new item in state NONE with no file, for when there is no cache to ask.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
