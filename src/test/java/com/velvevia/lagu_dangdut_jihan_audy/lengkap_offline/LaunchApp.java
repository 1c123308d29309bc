package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (mvn -q test -Prun, kept out of the test run): launches the launcher activity
 * under Robolectric, plays the host's part, and prints what the screen shows. It launches twice:
 * first with no saved playlist (expanded from the resources and saved), then as a new process
 * would, from the saved file. App files are not kept between starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        final Host host = new Host();
        host.bindCache();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        final ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
        final Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        for (String run : new String[] {"First launch", "Second launch"}) {
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, main).setup();
            host.run();
            System.out.println(run + " (playlist " + Audioplayer_1593825987_623117385e_PlaylistManager.getStatus(host.app) + "):");
            print(controller.get().getWindow().getDecorView());
            controller.pause().stop().destroy();
            // A new process has no playlist in memory.
            Audioplayer_1593825987_623117385e_PlaylistManager.setCurrentPlaylist(null);
        }
    }

    private static void print(final View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
