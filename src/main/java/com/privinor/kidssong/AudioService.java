package com.privinor.kidssong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. (The player itself is being written; only its states are here.)
 */
public class AudioService extends Service {
	/** Sent by name in STATE_CHANGED and read back with valueOf: the names are fixed. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
