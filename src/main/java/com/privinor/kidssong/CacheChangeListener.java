/*
 * Callback receiving a cached URI and the state it has just entered.
 */
package com.privinor.kidssong;

import com.privinor.kidssong.CacheItem.CacheState;

/**
 * Told of every status change of an item in the audio cache map.
 */
public interface CacheChangeListener {
	void onStatusChanged(String uri, CacheState newState);
}
