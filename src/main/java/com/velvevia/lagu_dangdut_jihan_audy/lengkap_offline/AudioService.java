package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * The app's playback service. It holds the playlist that the playlist managers tell it about and
 * plays a downloaded track of it with a {@link MediaPlayer}.
 * <p/>
 * ACTION_PLAY extras: EXTRA_KEY, the track's URI; EXTRA_PATH, the downloaded file to play.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioService.action.PLAY";

    // The playlist to play from. Null until a playlist manager tells of one: then the launcher's
    // current playlist is played from.
    private static volatile Playlist playlist;

    MediaPlayer player;

    /**
     * A playlist was loaded from a file: play from it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    /**
     * A playlist was expanded: play from its expanded version.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(final Context context, final String key, final String path) {
        final Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioCacheService.EXTRA_KEY, key);
        intent.putExtra(AudioCacheService.EXTRA_PATH, path);
        return intent;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            final Playlist from = (playlist != null) ? playlist
                    : Audioplayer_1593825987_623117385e_PlaylistManager.getCurrentPlaylist();
            final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            if (from != null) {
                for (AudioItem item : from.tracks) {
                    if (item.path.equals(key)) {
                        play(item, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                        break;
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void play(final AudioItem item, final String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        player.reset();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.unable_to_play, item.title), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
