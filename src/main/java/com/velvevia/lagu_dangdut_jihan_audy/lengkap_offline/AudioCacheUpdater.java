package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records, in the foreground, that EXTRA_KEY was downloaded in the audio cache file
 * EXTRA_AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. Broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras (EXTRA_KEY, EXTRA_PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheUpdater.broadcast.ERROR";

    // Set when the service is stopped, so an update still waiting is reported as cancelled.
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so this must come promptly.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = BROADCAST_SAVED;
        if (destroyed) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                // The map may still be in memory, kept when its playlist stopped being current.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try (InputStream in = openFileInput(filename)) {
                        cache = AudioCacheMap.read(in);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                cache.setItemFlag(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.write(out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.response(action, intent));
    }
}
