package com.brabevia.songsofedsheeran;

/**
 * The state of the last request handled by {@link PlaylistManager}.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /**
     * Expanding and saving each have their own progress, outcome and error states.
     */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
