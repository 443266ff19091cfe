/*
 * Lists the steps a playlist manager reports: loading, expanding and saving, each with an ongoing,
 * a finished and an error state, plus cancel states for the first two.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * What a playlist manager is doing or last did. The managers store the constant's name in their
 * shared preferences and send it as the STATUS extra, so the names must not change.
 */
public enum PlaylistStatus
{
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
