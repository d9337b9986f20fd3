/*
 * Turns milliseconds into clock text, dropping any part of a second.
 */
package com.privinor.kidssong;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels of the music controls.
 */
public class TimeFormatter {
	/**
	 * Returns m:ss, or h:mm:ss from one hour on. 0 gives "0:00", the text the screens show when
	 * no position is known. Negative values are treated as 0.
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// Example: 3725000 ms is 3725 s, giving 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
		// 1:02:05; 61500 ms gives 1:01.
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
