package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

/**
 * Status of a playlist manager. The names are stored in SharedPreferences, so they must not be
 * renamed.
 */
public enum LoadStatus {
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
