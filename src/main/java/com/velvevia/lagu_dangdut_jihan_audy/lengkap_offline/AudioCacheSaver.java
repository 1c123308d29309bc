package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the audio cache map kept in memory under EXTRA_FILENAME to the private file of that name,
 * in the foreground, and broadcasts SAVED, CANCELLED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheSaver.broadcast.ERROR";

    // Set when the service is stopped, so a save still waiting is reported as cancelled.
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the foreground work on the audio cache files.
     */
    static Notification createNotification(final Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so this must come promptly.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_SAVED;
        if (destroyed) {
            action = BROADCAST_CANCELLED;
        } else if (cache == null) {
            action = BROADCAST_ERROR;
        } else {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.response(action, intent));
    }
}
