package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

/**
 * The state of one item of an audio cache map.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;

    public int size;

    // Whether the item's file has been downloaded.
    public boolean downloaded;

    // Where the item is being downloaded to.
    public String partialPath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
