/*
 * Runs the given tick every 500 ms on the main looper between start() and stop(), sharing one
 * Handler for the repost and for the removal.
 */
package com.privinor.kidssong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped. The screens use it to make the
 * current time blink while the player is paused; the tick itself toggles the view.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// Checking running before each tick keeps a run already underway from reposting after
			// stop(), for example when the tick itself calls stop().
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts the ticks. Calling it while they run changes nothing, so the screens may call it on
	 * every Paused broadcast.
	 */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes one interval after start, not at once.
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	/**
	 * Removes the pending tick; harmless when not running. The caller makes the view visible again.
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
