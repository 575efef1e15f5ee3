/*
 * Names the phases and outcomes of a playlist manager's load, expand and save work, plus UNKNOWN.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

/**
 * What a playlist manager is doing or last did; kept by name under "STATUS" in the manager's
 * SharedPreferences.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
