/*
 * Shows the current playlist's songs in a grid and lets the user play, download, inspect or drop
 * them through the bound AudioCacheService. Playlists arrive from the playlist manager's
 * broadcasts, and the cache binder arrives asynchronously, so setCacheFile runs after each of them
 * and acts only once both are present. A tap either starts AudioService at once or queues a
 * download that carries a PendingIntent for the same play request. Track info runs in steps:
 * TrackParser reads the file, its results pass through onTrackParsed into the info fields, and
 * infoReady decides whether onCreateDialog can build the info dialog.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher screen: the current playlist's songs in a grid. A tap plays a downloaded song, or
 * downloads it and plays it when it arrives; a long press offers track info, delete download and
 * cancel download.
 */
public class Audioplayer_1593825987_623117385e extends Activity
        implements ServiceConnection, DialogInterface.OnClickListener {

    // The private file the playlist is saved to.
    static final String PLAYLIST_FILENAME = "playlist.json";

    // Added to the playlist's id to name its audio cache file.
    static final String CACHE_FILE_SUFFIX = ".cache";

    /**
     * Ids for showDialog and removeDialog; onCreateDialog builds the dialog that matches each of
     * them.
     */
    private static final int DIALOG_TRACK_ACTIONS = 1;

    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_READING_TRACK_INFO = 3;

    // The message of a failed track info load, shown as its extra line.
    String loadMessage;

    // What the track info dialog shows; ready once every field is filled.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoPath;
    /**
     * Cleared before the fields are refilled and set again afterwards; while it is false,
     * onCreateDialog passes the info id to super, so a half-filled dialog is never built.
     */
    boolean infoReady;

    /**
     * Null until showPlaylist runs; the adapter reports zero rows until then.
     */
    private Playlist playlist;

    /**
     * Null before onServiceConnected and again after a disconnect, so every handler that uses it
     * returns early while it is null.
     */
    private AudioCacheCallback audioCache;

    // The song that was long pressed.
    private AudioItem selectedItem;

    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        final RecyclerView recyclerView = findViewById(R.id.tracks);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.column_count)));
        recyclerView.setAdapter(adapter);

        // The receiver is registered before the load service is started, so the load's result
        // broadcast has a receiver to reach.
        final IntentFilter filter = new IntentFilter(Audioplayer_1593825987_623117385e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1593825987_623117385e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1593825987_623117385e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later,
        // so setCacheFile may first run either here, through showPlaylist, or in
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);

        // A playlist the manager already holds is shown directly; otherwise it is loaded from
        // PLAYLIST_FILENAME and the result arrives through PlaylistReceiver.
        final Playlist current = Audioplayer_1593825987_623117385e_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
            showPlaylist(current);
        } else {
            startService(Audioplayer_1593825987_623117385e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        // These undo the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    private void showPlaylist(final Playlist current) {
        playlist = current;
        // The whole list is replaced, so every row is rebound.
        adapter.notifyDataSetChanged();
        setCacheFile();
    }

    // Makes the playlist's audio cache the current one, once both are there.
    private void setCacheFile() {
        if (audioCache != null && playlist != null) {
            // For example, a playlist id "abc" selects the cache file "abc.cache". Each later
            // playlist that is shown sets its own file again.
            audioCache.setCurrentFile(playlist.id + CACHE_FILE_SUFFIX);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The service that LocalBinder returns is used only through the AudioCacheCallback
        // interface.
        audioCache = ((LocalBinder<AudioCacheService>) service).getService();
        setCacheFile();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        audioCache = null;
    }

    // A tap plays a downloaded song, or downloads it to play when it arrives.
    void onTrackClick(final AudioItem item) {
        if (audioCache == null) {
            return;
        }
        // One play intent serves both outcomes: it is started now when the file is cached, or it
        // is wrapped for the download to fire later.
        final Intent play = AudioService.createPlayIntent(this, item.path, audioCache.getFilePath(item.path));
        if (audioCache.isCached(item.path)) {
            startService(play);
        } else if (!audioCache.queueDownload(item.path, false, true, PendingIntent.getService(this,
                item.path.hashCode(), play, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))) {
            Toast.makeText(this, R.string.offline, Toast.LENGTH_LONG).show();
        }
    }

    void onTrackLongClick(final AudioItem item) {
        selectedItem = item;
        // Built anew, so its title names this song.
        removeDialog(DIALOG_TRACK_ACTIONS);
        showDialog(DIALOG_TRACK_ACTIONS);
    }

    // One of the track actions (R.array.track_actions) was chosen.
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (audioCache == null) {
            return;
        }
        // The values of which follow the order of R.array.track_actions: 0 is info, 1 is delete
        // and 2 is cancel.
        if (which == 0) {
            // Track info: wait for the tag of the downloaded file to be read.
            loadMessage = null;
            showDialog(DIALOG_READING_TRACK_INFO);
            // The listener captures the item now, so a later long press cannot change which song
            // the result describes.
            new TrackParser(new TrackLoadListener(this, selectedItem))
                    .execute(audioCache.getFilePath(selectedItem.path));
        } else if (which == 1) {
            audioCache.deleteCachedFile(selectedItem.path);
        } else if (which == 2) {
            audioCache.cancelDownload(selectedItem.path);
        }
    }

    /**
     * Handles a parsed track: the track info with its details, the track info without details
     * when the file has no tag, the failure toast when nothing could be read.
     */
    static void onTrackParsed(final Audioplayer_1593825987_623117385e activity, final AudioItem item,
                              final ParsedTrack parsedTrack) {
        // The null and no-details branches post to the UI thread. The third hands off to getInfo,
        // whose onInfo touches the dialogs directly.
        if (parsedTrack == null) {
            activity.runOnUiThread(new ShowInfoFailure(activity));
        } else if (parsedTrack.details == null) {
            activity.runOnUiThread(new ShowInfoWithoutDetails(activity, item));
        } else {
            parsedTrack.getInfo(new TrackInfoCallback(activity, item));
        }
    }

    // The info fields are about to be replaced.
    static void clearTrackInfo(final Audioplayer_1593825987_623117385e activity) {
        // Only the flag is dropped; the old field values stay until the caller overwrites them.
        activity.infoReady = false;
    }

    // Completes the info fields: a tag's missing values show empty, a kept load message as extra.
    static void completeTrackInfo(final Audioplayer_1593825987_623117385e activity) {
        // Replacing null with an empty string keeps the track_info format from printing the word
        // null for a missing tag value.
        if (activity.infoArtist == null) {
            activity.infoArtist = "";
        }
        if (activity.infoAlbum == null) {
            activity.infoAlbum = "";
        }
        if (activity.infoGenre == null) {
            activity.infoGenre = "";
        }
        // A kept parser message takes the place of the empty extra line.
        if (activity.loadMessage != null) {
            activity.infoExtra = activity.loadMessage;
        }
    }

    // Drops the info dialog shown before, so that it is built with the new fields.
    static void removeTrackInfoDialog(final Audioplayer_1593825987_623117385e activity) {
        // removeDialog discards the cached dialog, so the next showDialog calls onCreateDialog
        // again with the current fields.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_TRACK_ACTIONS) {
            // selectedItem was set by onTrackLongClick just before showDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(selectedItem.title)
                    .setItems(R.array.track_actions, this)
                    .create();
        } else if (id == DIALOG_TRACK_INFO && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoExtra, infoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate while the parser runs; each of the three result paths removes it.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    // Shows the playlist that the playlist manager loaded or expanded; with none saved, expands
    // the sample playlist from the resources and saves it.
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // With no saved playlist, an empty one with resource id and title becomes current and
            // is then expanded from the resource arrays and saved. Its EXPANDED broadcast later
            // reaches the else branch.
            if (Audioplayer_1593825987_623117385e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Audioplayer_1593825987_623117385e_PlaylistManager.setCurrentPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                startService(Audioplayer_1593825987_623117385e_PlaylistManager.createExpandIntent(context,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_types, PLAYLIST_FILENAME));
            } else {
                // The LOADED and EXPANDED broadcasts both show whatever the manager now holds as
                // the current playlist.
                showPlaylist(Audioplayer_1593825987_623117385e_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position) {
            // This only runs when getItemCount is above zero, which needs a non-null playlist.
            holder.item = playlist.tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return (playlist != null) ? playlist.tracks.size() : 0;
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        /**
         * Set on each bind, so a recycled holder forwards the song it currently shows.
         */
        AudioItem item;

        TrackHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.title);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            onTrackClick(item);
        }

        @Override
        public boolean onLongClick(final View view) {
            onTrackLongClick(item);
            // Returning true consumes the long press, so the tap handler does not also fire.
            return true;
        }
    }

    /**
     * Sends the parse result on to onTrackParsed and keeps some parser messages for the info
     * dialog's extra line.
     */
    static final class TrackLoadListener implements TrackParser.LoadListener {

        final Audioplayer_1593825987_623117385e activity;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1593825987_623117385e activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(ParsedTrack parsedTrack) {
            onTrackParsed(activity, item, parsedTrack);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only messages of an unreadable tag or file are kept in loadMessage. Other messages
            // are ignored.
            if (code == TrackParser.ERROR_TAG || code == TrackParser.ERROR_FILE) {
                activity.loadMessage = message;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback {

        final Audioplayer_1593825987_623117385e activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1593825987_623117385e activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackDetails trackDetails) {
            // The order matters. The reading dialog goes first. Then infoReady is cleared, the
            // fields are filled and completed, infoReady is set, and the old info dialog is
            // discarded, so that showDialog builds a fresh one.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            clearTrackInfo(activity);
            activity.infoTitle = item.title;
            if (trackDetails != null) {
                activity.infoArtist = trackDetails.artist;
                activity.infoAlbum = trackDetails.album;
                activity.infoGenre = trackDetails.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // An empty extra line, unless completeTrackInfo replaces it with a kept load message.
            activity.infoExtra = "";
            activity.infoPath = item.path;
            completeTrackInfo(activity);
            activity.infoReady = true;
            removeTrackInfoDialog(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * The same fill as onInfo but with no tag values, used when the parsed file has no details.
     */
    static final class ShowInfoWithoutDetails implements Runnable {

        final Audioplayer_1593825987_623117385e activity;
        final AudioItem item;

        ShowInfoWithoutDetails(Audioplayer_1593825987_623117385e activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            clearTrackInfo(activity);
            removeTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoExtra = "";
            activity.infoPath = item.path;
            completeTrackInfo(activity);
            activity.infoReady = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Leaves the info fields and infoReady as they were; only the reading dialog is removed and a
     * failure toast is shown.
     */
    static final class ShowInfoFailure implements Runnable {

        final Audioplayer_1593825987_623117385e activity;

        ShowInfoFailure(Audioplayer_1593825987_623117385e activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            // The reading dialog is removed before the toast is shown.
            Toast.makeText(activity,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
