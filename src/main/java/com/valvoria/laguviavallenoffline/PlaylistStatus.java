/*
 * The constants persist and travel by name, so renaming one stops values saved or sent earlier
 * from matching.
 */
package com.valvoria.laguviavallenoffline;

/**
 * What the playlist services last did or are doing. They broadcast it by name and keep it in
 * shared preferences.
 */
public enum PlaylistStatus {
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
