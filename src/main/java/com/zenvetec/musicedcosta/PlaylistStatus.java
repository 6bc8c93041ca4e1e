package com.zenvetec.musicedcosta;

/**
 * Status of a playlist manager's last load, save or expand. The managers persist its name() and
 * read it back with valueOf().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
