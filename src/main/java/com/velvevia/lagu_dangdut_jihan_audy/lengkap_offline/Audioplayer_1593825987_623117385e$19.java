package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.widget.Toast;

final class Audioplayer_1593825987_623117385e$19
        implements Runnable {

    final Audioplayer_1593825987_623117385e this$0;

    Audioplayer_1593825987_623117385e$19(Audioplayer_1593825987_623117385e audioplayer1) {
        this$0 = audioplayer1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info, 1).show();
    }
}
