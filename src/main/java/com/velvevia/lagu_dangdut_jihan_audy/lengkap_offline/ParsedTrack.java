package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

/**
 * What TrackParser read from a track's file: its details, or null when the file has no tag.
 */
public class ParsedTrack {

    public final TrackDetails details;

    public ParsedTrack(final TrackDetails details) {
        this.details = details;
    }

    public void getInfo(final InfoCallback callback) {
        callback.onInfo(details);
    }
}
