/*
 * Names a playlist's stages of loading, expanding and saving, with each stage's outcomes.
 */
package com.cyrevik.souratealbaqarah;

/** The state of a screen's PlaylistManager, kept in its preferences under "STATUS" and broadcast by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
