/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file
 * through a Playlist.PlaylistLoader and, if the file is fresh enough, passes the result to
 * AudioService. An expand intent builds a new playlist from four resource string arrays through a
 * Playlist.PlaylistExpander and can then save it. A save intent writes the current playlist to a
 * file. Each step records a LoadStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static helpers, and results go out as local broadcasts. A
 * static field holds the current playlist, shared by load, expand and save.
 */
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
 * Manages background loading, saving, and expanding of playlists.
 */
public class Audioplayer_1593825987_623117385e_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.action.LOAD";

    /**
     * A cancel intent is acted on in onStartCommand on the main thread, before the intent is
     * queued. This lets it reach a load or expansion that is already running on the worker thread.
     */
    static final String ACTION_CANCEL = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.action.CANCEL";

    /**
     * Sent when a load yields no playlist. It carries the status that explains why, plus the
     * filename.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of zero or below turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses a one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.STATUS";

    /**
     * Ignored when the filename is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String SHARED_PREFS_LOADER
            = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.Audioplayer_1593825987_623117385e.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * accessors. It is replaced after each successful load or expansion and read by expand and
     * save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it. Both loads and saves replace it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last persisted status. onDestroy reads it so that it leaves a loader alone while
     * a save is running.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent. It is checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link IntentService}.
     */
    public Audioplayer_1593825987_623117385e_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1593825987_623117385e_PlaylistManager");
    }

    /**
     * The zero max age makes loadPlaylist skip the staleness check, so any file that loads is
     * treated as fresh. Without the extra, the one-day default in onHandleIntent would apply.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593825987_623117385e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force load from file
        return intent;
    }

    /**
     * The four ids name string arrays that are read with getStringArray. The save flag is always
     * set, so the expanded playlist is saved to filename unless filename is the empty string. A
     * null filename still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    static Intent createExpandIntent(final Context context, final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId, final String filename) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1593825987_623117385e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * The playlist saved is whatever currentPlaylist holds when the intent is handled, not when it
     * is created.
     */
    static Intent createSaveIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_SAVE, null, context, Audioplayer_1593825987_623117385e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Handles the broadcast message to load the playlist, as specified by the passed in extras.
     *
     * @param filename    Name of file to load the playlist from
     * @param maxAgeMilliSecs Maximum age of file to load
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Stays null unless the file loaded and passed the age check.
        Playlist playlist = null;

        // A new loader is made for each call and kept in the field, so onStartCommand or onDestroy
        // can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so the age is measured against the time the load started.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns without changing status, so the status stays LOADING as set by
            // onHandleIntent.
            if (loader.isCancelled() || loader.isFailed()) {
                // Loader was cancelled or encountered error
                return playlist;
            }
            // Compared on the same millisecond clock as start. A negative age means the timestamp
            // is later than the load start.
            final long fileAge = start - loader.timestamp;

            // Check the age of the loaded file
            if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                // Example: with a max age of 86400000 and an age of 90000000, the file is STALE
                // and null is returned. A negative age is also stale. A max age of 0 never reaches
                // this branch.
                setStatus(LoadStatus.STALE);
            } else {
                // Have fresh playlist; notify the main service
                playlist = loader.buildPlaylist(this);
                // FRESH is stored and AudioService is told here. The loaded broadcast is sent
                // later by onHandleIntent.
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error broadcast. onHandleIntent sends PLAYLIST_NOT_LOADED
            // carrying NOT_FOUND.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // Any other I/O failure while loading ends up here.
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the current loader status from the given context.
     *
     * @param context Context to get status from
     * @return Loader status
     */
    static LoadStatus getStatus(final ContextWrapper context) {
        // Returned when no status has been persisted yet.
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_LOADER, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(PREF_STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // LoadStatus constant name.
            loadStatus = LoadStatus.valueOf(pref.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    /**
     * Gets the name prefix of this component, ending in a dot.
     */
    public static String getPreferencesName() {
        return SHARED_PREFS_LOADER + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Plain static assignment with no locking. It is called from the worker thread.
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to file.
     *
     * @param currentPlaylist Playlist to save
     * @param filename  Name of file to save playlist to
     */
    private void savePlaylist(final Playlist currentPlaylist, final String filename) {
        // A null playlist or filename, or an empty filename, ends the save with ERROR_SAVING and
        // an error broadcast.
        if ((currentPlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the loader field is replaced, so onDestroy sees a save under way
        // and does not cancel this loader.
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);

        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so listeners that query getStatus see the
            // final state.
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written to preferences at once. This lets the static checks in other
     * components follow progress.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, this.status);
    }

    /**
     * Broadcasts that playlist was saved.
     *
     * @param filename Name of file where playlist was saved locally
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent respIntent = new Intent();
        respIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
        respIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(respIntent);
    }

    /**
     * Saves component status.
     */
    private void persistStatus(final String key, final LoadStatus status) {
        final SharedPreferences pref = getSharedPreferences(SHARED_PREFS_LOADER, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a getStatus call made after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error occurred during loading, expanding, or saving of a playlist.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status extra comes from the field, so every caller sets the status first. A null
        // filename or id is left out rather than added as an extra.
        final Intent respIntent = new Intent();
        respIntent.setAction(BROADCAST_ERROR);
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
        respIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            respIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            respIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(respIntent);
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so any context can check progress without a reference to the
        // service.
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus loadStatus = getStatus(context);
        return ((loadStatus == LoadStatus.LOADING) || (loadStatus == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus loadStatus = getStatus(context);
        return ((loadStatus == LoadStatus.SAVING) || (loadStatus == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any onHandleIntent, since every outcome is
        // reported through it.
        super.onCreate();

        // Obtain the local broadcast instance
        broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1593825987_623117385e_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still at work, unless a save is under way
        if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isStarting() || loader.isRunning())) {
            // The loader is marked CANCELLED by setting its state directly. The SAVING check
            // leaves a loader that savePlaylist reuses for writing untouched.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel an expander that is still at work
        if ((expander != null) && (expander.isStarting() || expander.isRunning())) {
            // Stops an expansion still running when the service is torn down.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist newPlaylist = null;
        if (intent == null) {
            // The service may be restarted with a null intent. Nothing is done then.
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so isLoadingOrExpanding is true as soon
            // as handling starts.
            setStatus(LoadStatus.LOADING);

            // Extract playlist info
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default to 1 day

            // Load latest list of entries from local file (if any)
            if ((filename == null) || "".equals(filename)) {
                // No file to load from
                setStatus(LoadStatus.ERROR_LOADING);
                // Reached for a null or empty filename. The filename extra is added only when it
                // is non-null.
                broadcastError(filename, null);
                return;
            }
            newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

            // Abort notification broadcast if instructed to cancel loading during load operation
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                // Checked after loadPlaylist returns, so even a good load ends as
                // CANCELLED_LOADING with no loaded broadcast. AudioService.onPlaylistLoaded may
                // already have run inside loadPlaylist. An expander cancelled earlier in this
                // instance also triggers this.
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Non-null only when loadPlaylist found the file FRESH.
            if (newPlaylist != null) {
                // Notify any listeners of fresh data
                final Intent respIntent = new Intent();
                respIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                respIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Save the new playlist
                setCurrentPlaylist(newPlaylist);

                respIntent.putExtra(EXTRA_FILENAME, filename);
                respIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(respIntent);
            } else {
                // Fresh data not found locally
                final Intent respIntent = new Intent();
                // The status extra tells listeners why: STALE, NOT_FOUND or ERROR_LOADING, or
                // still LOADING when the loader failed or was cancelled without an exception.
                respIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                respIntent.putExtra(EXTRA_STATUS, this.status.name());
                respIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(respIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is stored first, so isExpanding, isLoadingOrExpanding and
            // isSavingOrExpanding all report true during the work.
            setStatus(LoadStatus.EXPANDING);

            final Playlist playlist = getCurrentPlaylist();
            // Expansion builds on the current playlist, so a load or an earlier expansion must
            // have set it.
            if (playlist == null) {
                // No playlist to expand
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so the error broadcasts below can name the playlist even when no new one is
            // built.
            final String playlistId = playlist.id;

            // Extract expander info
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing extra defaults to 0.
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The filename is checked only against the empty string, so a null filename still
            // enables saving when the flag is set.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Report cancellation if instructed to cancel before expanding
            if (cancelled) {
                // There is no return here. Control falls through to the checks below with
                // newPlaylist still null.
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                final Resources playerResources = getResources();

                // Expand the files
                if (playerResources != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it. It starts
                    // from the current playlist's id and title.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    // The arrays are passed to expand in this order: files, titles, descriptions,
                    // track types.
                    final String[] files = playerResources.getStringArray(filesResId);
                    final String[] titles = playerResources.getStringArray(titlesResId);
                    final String[] descriptions = playerResources.getStringArray(descriptionsResId);
                    final String[] types = playerResources.getStringArray(trackTypesResId);

                    // Copies the remaining metadata of the current playlist onto the expanded one.
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.imageUri = playlist.imageUri;
                    expander.category = playlist.category;

                    newPlaylist = expander.expand(files, titles, descriptions, types).build();
                }
            }

            // Abort if the expansion was cancelled
            if ((expander != null) && expander.isCancelled()) {
                // Catches a cancellation that arrived during expand. No playlist is stored and no
                // expanded broadcast is sent.
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                // EXPANDED is stored before AudioService and listeners are told. Any save comes
                // after the broadcast, so the status then moves on to SAVING and SAVED or
                // ERROR_SAVING.
                setStatus(LoadStatus.EXPANDED);

                // Notify the audio service
                AudioService.onPlaylistExpanded(newPlaylist);

                // Notify any listeners of fresh data
                final Intent respIntent = new Intent();
                respIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                respIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Save the new playlist
                setCurrentPlaylist(newPlaylist);

                // The expanded broadcast carries only the playlist id, not a filename.
                respIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(respIntent);

                // Save expanded playlist to file if requested
                if (saveAfterExpanding) {
                    // Saves the new playlist directly, which has just become the current one.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                // Reached when expand returned null, or when resources were unavailable and
                // nothing was built.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Stored here and again in savePlaylist, so the status is SAVING even while the intent
            // is being unpacked.
            setStatus(LoadStatus.SAVING);

            // Extract playlist info
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist handles a null playlist or filename by reporting ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as the intent arrives, unlike onHandleIntent. This lets
        // cancellation interrupt work already running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Halt the loader
            if (loader != null) {
                // Marks the loader cancelled. loadPlaylist then returns null, and onHandleIntent
                // reports CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Halt the expander
            if (expander != null) {
                // Cancels an expansion in progress. The expand branch then sees isCancelled and
                // reports CANCELLED_EXPANDING.
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        // The cancel intent is still queued by the superclass. onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
