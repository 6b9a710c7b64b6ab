/*
 * Enumerates the states of three playlist operations (loading, expanding and saving), each with an
 * in-progress value, an outcome and a failure value.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

/**
 * What the playlist manager last did, as it stores it for loadStatus and sends it in EXTRA_STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
