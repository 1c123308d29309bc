/*
 * Receives a cache item's key and the status it has just taken.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
