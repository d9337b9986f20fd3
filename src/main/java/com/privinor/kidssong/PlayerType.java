package com.privinor.kidssong;

/**
 * How the app plays a track.
 */
public enum PlayerType {
	/** Played by AudioService as it arrives, from the APK, a file or the network. */
	STREAM
}
