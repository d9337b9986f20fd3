/*
 * Gives playback settings; the context is never read, so every caller gets STREAM.
 */
package com.privinor.kidssong;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
public class PodcastPreferences {
	/**
	 * @return the preferred player type; the app has only STREAM
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
