package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Whether grids adapt their column count to their width (a setting resource).
     */
    public static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The narrower side of the screen, in pixels.
     */
    public static int getReferenceWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
