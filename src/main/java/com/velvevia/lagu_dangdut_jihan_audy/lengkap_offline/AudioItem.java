package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

/**
 * One track of a playlist. The path is the song's URI, which is also its key in the audio cache.
 */
public class AudioItem {

    public final String path;

    public final String title;

    public final String description;

    public final String type;

    public AudioItem(final String path, final String title, final String description, final String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
