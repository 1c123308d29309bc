package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map saved in the private file EXTRA_FILENAME, keeps it in memory under
 * that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with EXTRA_FILENAME and the
 * request's EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline.AudioCacheLoader.broadcast.ERROR";

    // Set when the service is stopped, so a load still running is reported as cancelled.
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String action = BROADCAST_LOADED;
        try (InputStream in = openFileInput(filename)) {
            final AudioCacheMap cache = AudioCacheMap.read(in);
            if (destroyed) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(filename, cache);
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.response(action, intent));
    }
}
