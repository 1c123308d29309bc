package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for saving, loading, and expanding the current Playlist
 * on a worker thread. Communicates back with its caller using local
 * broadcasts containing an action, a filename, and the playlist id.
 * <p/>
 * The service also stores its status while it is handling requests
 * in a SharedPreferences file under the STATUS key. This status is also
 * included in broadcasts as part of any error messages, using
 * the EXTRA_STATUS key.
 */
public class Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager extends IntentService {
    // Public constants
    private static final String PACKAGE_PREFIX = "com.example.lagu_dangdut_jihan_audy.lengkap_offline";
    /**
     * ACTION_PREFIX is also the start of every broadcast action, and with PLAYLIST_HANDLER it
     * names the SharedPreferences file that holds the status. Changing it moves that file, so
     * getStatus returns UNKNOWN until a new status is written.
     */
    public static final String ACTION_PREFIX = PACKAGE_PREFIX + ".Audioplayer_1593825985_2fdd6f2ff2";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX;
    private static final String PLAYLIST_HANDLER = ".PlaylistManager";
    // Extras
    private static final String EXTRA_FILENAME
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = PACKAGE_PREFIX + PLAYLIST_HANDLER + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * This is the default max age for a load intent that has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 ×
     * 60 × 1000 = 86,400,000 ms.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;
    // Actions
    public static final String ACTION_LOAD
            = ACTION_PREFIX + PLAYLIST_HANDLER + ".action.LOAD";
    private static final String ACTION_SAVE
            = ACTION_PREFIX + PLAYLIST_HANDLER + ".action.SAVE";
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + PLAYLIST_HANDLER + ".action.EXPAND";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + PLAYLIST_HANDLER + ".action.CANCEL";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + PLAYLIST_HANDLER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + PLAYLIST_HANDLER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + PLAYLIST_HANDLER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + PLAYLIST_HANDLER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + PLAYLIST_HANDLER + ".broadcast.ERROR";
    // Status (SharedPreferences). The stored values are the
    // names of the LoadStatus enum items.
    private static final String STATUS_KEY = "STATUS";
    /**
     * This is the fallback for getString. It is reached only if the key disappears between
     * contains() and getString().
     */
    private static final String STATUS_UNKNOWN = LoadStatus.UNKNOWN.name();
    // Private variables
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel sets this, it stays true for the life of this service instance. Every later
     * load then reports CANCELLED_LOADING and every later expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager() {
        super("Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager");
    }

    /**
     * Create an Intent for loading a playlist with a given filename
     *
     * @param context  Context
     * @param filename Filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so the file loads whatever its timestamp. An
        // intent without this extra gets one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Create an Intent for expanding the current playlist with the tracks named by four
     * string-array resources, saved afterwards under the given filename
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, String filename) {
        Intent i = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager.class);
        i.putExtra(EXTRA_FILES_RES_ID, filesResId);
        i.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        i.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        i.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return i;
    }

    /**
     * Create an Intent for saving the current playlist under a given filename
     */
    static Intent createSaveIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_SAVE, null, context,
                Audioplayer_1593825985_2fdd6f2ff2_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        return i;
    }

    /**
     * Load a Playlist from storage. This method may change the
     * internal LoadStatus of the service. If maxAge is greater
     * than zero, the Playlist will only be loaded if its age
     * is between zero and maxAge milliseconds.
     *
     * @param filename The name of the file
     * @param maxAge   Milliseconds. If greater than zero, a Playlist older
     *                 than maxAge is not loaded and the status is set to stale
     * @return Playlist Loaded, or null if the file can't be found or there is an error
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        // The loader is stored in the field before load(), so a cancel from onStartCommand can
        // reach it while it is opening.
        loader = new Playlist.PlaylistLoader();
        try {
            long currentTime = System.currentTimeMillis();
            long age;
            loader.load(this, filename);
            // If the loader has already been
            // cancelled by another thread, don't finish loading
            if (!loader.isCancelled() && !loader.isFailed()) {
                // If the file was saved 5,000 ms ago, age is 5,000.
                age = currentTime - loader.timestamp;
                // If the playlist is too old, return null and set the status to stale
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(LoadStatus.STALE);
                }
                // Finish the loading
                else {
                    // The status becomes FRESH and AudioService is told before this method
                    // returns. The LOADED broadcast is sent later, in onHandleIntent.
                    playlist = loader.buildPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        // The result is also null when the loader is cancelled or failed after load(). In that
        // case this method leaves the status unchanged.
        return playlist;
    }

    /**
     * Return the most recent status of this Service, as reported
     * in the SharedPreferences for the PlaylistManager
     *
     * @param caller Caller's context
     * @return LoadStatus Status
     */
    static LoadStatus getStatus(ContextWrapper caller) {

        LoadStatus result = LoadStatus.UNKNOWN;
        // This file name must match the one used in saveStatus, or pollers never see the service's
        // status.
        SharedPreferences sp = caller.getSharedPreferences(ACTION_PREFIX + PLAYLIST_HANDLER, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                String s = sp.getString(STATUS_KEY, STATUS_UNKNOWN);
                // valueOf throws if the stored string is not a LoadStatus name. Only saveStatus
                // writes this key, and it stores enum names.
                result = LoadStatus.valueOf(s);
            }
        }
        return result;
    }

    /**
     * Return the ACTION prefix for the PlaylistManager
     *
     * @return String Prefix
     */
    public static String getActionPrefix() {
        // The trailing dot makes this a prefix of every ACTION_ and BROADCAST_ string, for example
        // ACTION_PREFIX + ".PlaylistManager.action.LOAD".
        return ACTION_PREFIX + PLAYLIST_HANDLER + ".";
    }

    /**
     * Set the current playlist
     *
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is static, so it is shared by all callers and outlives a single service instance
        // for as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist using a new PlaylistLoader and the specified
     * filename. This method may report different status codes to its caller.
     *
     * @param playlist Playlist to be saved
     * @param filename Intended filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING.
        // The error broadcast then carries no filename if it was null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                // SAVED is set only if save() returns normally. An IOException falls through to
                // ERROR_SAVING below.
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the internal status, and push it to SharedPreferences so
     * that external activities and services can poll for it. This method
     * is the only way to change the status of the PlaylistManager
     *
     * @param status The new LoadStatus to be set
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // The field is updated first. broadcastError reads the field, so setStatus must run before
        // any error broadcast.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcast notice of a successful Playlist save operation
     *
     * @param filename Filename
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Save the specified status to SharedPreferences, using the
     * supplied key
     *
     * @param key,    The key for the new value. Should be STATUS_KEY
     * @param status, The new value to be stored
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX + PLAYLIST_HANDLER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit() writes synchronously, so a caller polling getStatus sees the new value
                // as soon as setStatus returns.
                spe.commit();
            }
        }
    }

    /**
     * Broadcast an error, including the current status and the
     * optional filename and playlist id
     *
     * @param filename   Filename
     * @param playlistId Playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the field's current value, so the caller must set the error status before
        // calling this method.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Return the current Playlist
     *
     * @return Playlist Current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the current status is EXPANDING
     *
     * @param caller Caller context
     * @return true If Playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper caller) {
        return getStatus(caller) == LoadStatus.EXPANDING;
    }

    /**
     * Return true if the PlaylistManager is either Loading or Expanding
     *
     * @param caller Caller context
     * @return true if Playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        // This reads SharedPreferences, not the field, so it works from other components. It
        // reflects the last status written, even after the service has stopped.
        LoadStatus status = getStatus(caller);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }

    /**
     * Return true if the PlaylistManager is either Saving or Expanding
     *
     * @param caller Caller context
     * @return true if Playlist is being Saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        LoadStatus status = getStatus(caller);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }

    // Override the default lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed. An expander is
        // cancelled whatever the status.
        if (status != LoadStatus.SAVING && loader != null) {
            if (loader.isStarting() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarting() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent i;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename = "";
                long maxAge;
                Playlist playlist = null;
                // LOADING is written before the filename is checked, so pollers see activity at
                // once.
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day. createLoadIntent sends 0, which means no age
                // limit.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of these discards the loaded playlist: the service-wide cancelled flag,
                    // the loader's own state, or an expander from an earlier EXPAND on this
                    // instance that was cancelled.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        playlist = null;
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means not found, stale or a load error. EXTRA_STATUS tells the
                        // receiver which.
                        if (playlist == null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String filename = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding = false;
                Resources r;
                Playlist playlist = null;
                setStatus(LoadStatus.EXPANDING);
                // A local copy keeps the same playlist for the whole expansion, even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = current.id;
                    // All four ids must name string-array resources. A missing extra gives 0, and
                    // getStringArray(0) throws.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding
                                = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.created = current.created;
                            expander.author = current.author;
                            expander.modified = current.modified;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // If a cancel marks the expander during addTracks, the built playlist is
                    // dropped.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and before
                            // the EXPANDED broadcast.
                            AudioService.onPlaylistExpanded(playlist);
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // savePlaylist() sets the status and broadcasts the result
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        playlist = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist or no filename, savePlaylist ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
        // still busy on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and it later reaches the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
