/*
 * Lists the states of a playlist manager's three phases, loading, expanding and saving, each with
 * an in-progress value and its outcomes.
 */
package com.mivorio.dev665279.app946753;

/**
 * What a playlist manager is doing or last did; persisted by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
