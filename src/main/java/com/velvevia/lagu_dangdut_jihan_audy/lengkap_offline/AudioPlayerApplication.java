package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It hands its Context to the parts that have none of their own: the
 * audio cache maps (for their directory) and NetworkUtils.
 */
public class AudioPlayerApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
