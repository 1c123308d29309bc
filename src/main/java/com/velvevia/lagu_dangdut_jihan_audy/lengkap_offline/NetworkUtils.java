/*
 * Reports whether the device has a connected active network, using the application's context so
 * callers pass none.
 */
package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the system's active network is connected.
     */
    public static boolean isOnline() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) AudioPlayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, and so false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
