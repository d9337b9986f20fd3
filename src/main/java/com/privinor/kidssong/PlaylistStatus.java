/*
 * Lists the loading, expanding and saving stages of a playlist together with the outcomes each can
 * end in.
 */
package com.privinor.kidssong;

/**
 * What a playlist manager is doing or last did. Stored by name in the manager's preferences and
 * sent in STATUS extras, so the names are fixed.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
