/*
 * Holds the artist, album and genre read from a track's ID3 tag; the constructor sets all three
 * and they stay fixed.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

/**
 * What a track's tag says of it.
 */
public class TrackDetails {

    public final String artist;

    public final String album;

    public final String genre;

    public TrackDetails(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
