/*
 * Holds a playlist's metadata and ordered tracks, with two ways to build one. PlaylistLoader reads
 * a playlist from, or writes one to, a JSON file in the app's private storage. PlaylistExpander
 * builds one from parallel arrays. Both keep a LoaderState that another thread may set to
 * CANCELLED, and their loops check it at each step, stopping early and leaving the result
 * unfinished.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    public final String id;

    public final String title;

    public String description;

    public String author;

    public long created;

    public long modified;

    public String imageUri;

    public String category;

    /**
     * The list is final but can still change; the loader and the expander fill it in order, and
     * save writes that order to JSON.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Package-private; id and title are fixed here, and the other metadata is set on the fields
     * afterwards.
     */
    Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. The file's
     * modification time is the time the playlist was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { STARTING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can write CANCELLED and the read loop in load
         * sees it at its next check; this class itself never sets CANCELLED.
         */
        public volatile LoaderState state = LoaderState.STARTING;

        // When the loaded file was saved, in milliseconds.
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the given private file. A missing file throws
         * FileNotFoundException, an unreadable one IOException.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A cancel set before load starts is kept rather than overwritten by RUNNING, so the
            // loop below exits at once.
            if (!isCancelled()) {
                state = LoaderState.RUNNING;
            }
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    // The timestamp is taken after the open succeeds, so a missing file throws
                    // FileNotFoundException before it is set.
                    timestamp = context.getFileStreamPath(filename).lastModified();
                    final byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled() && (count = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // A cancelled read returns with no exception, leaving playlist as it was and the
                // state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                // "id" and "tracks" are required: getString and getJSONArray throw JSONException
                // when they are missing, and the catch below rethrows it as an IOException. Absent
                // optional strings become null and absent times 0.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.created = json.optLong("created");
                loaded.modified = json.optLong("modified");
                loaded.imageUri = json.optString("imageUri", null);
                loaded.category = json.optString("category", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Each track needs a "path"; its title, description and type may be absent.
                    loaded.tracks.add(new AudioItem(track.getString("path"), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // playlist is replaced only after every track has parsed, so a failed load keeps
                // the previous value.
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type, and the
                // message keeps the filename.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist that load read.
         */
        public Playlist buildPlaylist(final Context context) {
            // Returns null for a loader made without a playlist whose load never completed; the
            // context is not used.
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor to the given private file.
         */
        public void save(final Context context, final String filename) throws IOException {
            // save has no cancel check: it sets RUNNING even over CANCELLED and writes the whole
            // file in one step.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file, and load's optString with a null default reads them back as null.
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("created", playlist.created);
                json.put("modified", playlist.modified);
                json.put("imageUri", playlist.imageUri);
                json.put("category", playlist.category);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // The text is written as UTF-8, the charset that load decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isStarting() {
            return state == LoaderState.STARTING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a new playlist with the given id and title, the metadata set on its fields and one
     * track for each entry of the arrays given to expand.
     */
    public static class PlaylistExpander {

        /**
         * Uses the loader's LoaderState; the expander only ever sets RUNNING, DONE and CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTING;

        private final Playlist playlist;

        public String description;

        public String author;

        public long created;

        public long modified;

        public String imageUri;

        public String category;

        public PlaylistExpander(final String id, final String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds a track for each index of files, until the expander is cancelled.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // titles, descriptions and types are indexed by the same i, so each must be at least
            // as long as files or an ArrayIndexOutOfBoundsException is thrown. A cancel mid-loop
            // keeps the tracks already added, and a second call appends more.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Copies the metadata fields as they are at this call; each call returns the same
            // instance, so fields set after one build reach the playlist only on the next.
            playlist.description = description;
            playlist.author = author;
            playlist.created = created;
            playlist.modified = modified;
            playlist.imageUri = imageUri;
            playlist.category = category;
            return playlist;
        }

        public void cancel() {
            // May be called from another thread; expand checks the state before each track.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isStarting() {
            return state == PlaylistLoader.LoaderState.STARTING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
