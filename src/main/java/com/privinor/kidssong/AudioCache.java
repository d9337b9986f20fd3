/*
 * Declares the cache operations keyed by URI, as AudioCacheMap implements them. Lookups answer
 * even for unknown URIs, status changes add the item and notify, and the other setters only touch
 * items already present.
 */
package com.privinor.kidssong;

import com.privinor.kidssong.CacheItem.CacheState;

/**
 * The audio cache map as its users see it: the items by URI, their files and states.
 * AudioCacheMap holds the map; AudioCacheService hands the calls on to the map it holds.
 */
public interface AudioCache {
	/** The item of the URI; never null while containsItem(uri) is true. */
	CacheItem getItem(String uri);
	boolean containsItem(String uri);
	/** The item is completed and a file path is known for it. */
	boolean isCached(String uri);
	/**
	 * AudioCacheMap answers NONE for an unknown URI, and an empty string from the two path
	 * getters.
	 */
	CacheState getStatus(String uri);
	String getFilePath(String uri);
	/** The name part of the item's file path. */
	String getFileName(String uri);
	String getCacheDirPath();
	/** A path under the cache directory where no file lies yet, for the URI's download. */
	String generateFilePath(String uri);
	/** Adds the URI to the map if it is not there yet, and tells the listener. */
	void setStatus(String uri, CacheState newStatus);
	/**
	 * In AudioCacheMap, setSize, setFilePath and setCompleted ignore a URI not yet in the map, so
	 * setStatus or setSizeAndStatus has to add it first.
	 */
	void setSize(String uri, int newSize);
	void setSizeAndStatus(String uri, int newSize, CacheState newStatus);
	void setFilePath(String uri, String newPath);
	void setCompleted(String uri, boolean completed);
	/** The listener told of status changes; null removes it. */
	void setListener(CacheChangeListener listener);
}
