/*
 * Runs as an AsyncTask: doInBackground opens the path, readTag chooses the tag version and parses
 * it with mp3agic, and onPostExecute reports on the main thread. A failure is kept in message and
 * code on the worker thread and read in onPostExecute.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.os.AsyncTask;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the ID3 tag (version 2, else version 1) of a downloaded track off the main thread, and
 * reports to its listener on the main thread: a message, then the parsed track, or null when the
 * file can't be read.
 */
public class TrackParser extends AsyncTask<String, Void, ParsedTrack> {

    public interface LoadListener {
        void onLoaded(ParsedTrack parsedTrack);

        void onMessage(String message, int code);
    }

    // Message codes: the file can't be read (no track); the file has no tag; the tag can't be
    // read (a track without details).
    static final int ERROR_FILE = -1;
    static final int NO_TAG = -2;
    static final int ERROR_TAG = -3;

    private static final int ID3V2_HEADER_LENGTH = 10;

    private final LoadListener listener;

    private String message;

    private int code;

    public TrackParser(final LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ParsedTrack doInBackground(final String... paths) {
        // An unreadable file yields null rather than a track, while a missing or unparseable tag
        // still yields a ParsedTrack with null details and NO_TAG or ERROR_TAG set.
        try (RandomAccessFile file = new RandomAccessFile(paths[0], "r")) {
            return new ParsedTrack(readTag(file));
        } catch (IOException e) {
            message = e.getMessage();
            code = ERROR_FILE;
            return null;
        } catch (NoSuchTagException e) {
            message = e.getMessage();
            code = NO_TAG;
        } catch (BaseException e) {
            message = e.getMessage();
            code = ERROR_TAG;
        }
        return new ParsedTrack(null);
    }

    private static TrackDetails readTag(final RandomAccessFile file) throws IOException, BaseException {
        final byte[] header = new byte[ID3V2_HEADER_LENGTH];
        // A file shorter than the 10-byte header skips the version 2 check.
        if (file.length() >= header.length) {
            file.readFully(header);
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // Bytes 6 to 9 hold the tag size as a synchsafe integer of 7 bits each, not
                // counting the header; e.g. 0, 0, 2, 1 gives 2 × 128 + 1 = 257, so 267 bytes are
                // read from the start of the file.
                final int length = ID3V2_HEADER_LENGTH
                        + BufferTools.unpackSynchsafeInteger(header[6], header[7], header[8], header[9]);
                // A tag claiming more bytes than the file holds would make readFully fail, so it
                // is reported as ERROR_TAG instead.
                if (length > file.length()) {
                    throw new InvalidDataException("The ID3 tag is longer than the file");
                }
                final byte[] tag = new byte[length];
                file.seek(0);
                file.readFully(tag);
                return details(ID3v2TagFactory.createTag(tag));
            }
        }
        // Without a version 2 header, the last ID3v1Tag.TAG_LENGTH bytes are parsed as a version 1
        // tag; a file shorter than that reports NO_TAG.
        final byte[] tag = new byte[ID3v1Tag.TAG_LENGTH];
        if (file.length() < tag.length) {
            throw new NoSuchTagException("No ID3 tag");
        }
        file.seek(file.length() - tag.length);
        file.readFully(tag);
        return details(new ID3v1Tag(tag));
    }

    private static TrackDetails details(final ID3v1 tag) {
        return new TrackDetails(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
    }

    @Override
    protected void onPostExecute(final ParsedTrack parsedTrack) {
        // The message goes first, so the listener has it before onLoaded; after a clean parse
        // message is null.
        if (message != null) {
            listener.onMessage(message, code);
        }
        listener.onLoaded(parsedTrack);
    }
}
