package com.velvevia.lagu_dangdut_jihan_audy.lengkap_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: runs the services that the app starts,
 * binds AudioCacheService, lets the loopers run.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private int startId;

    Host() throws ReflectiveOperationException {
        // AsyncTasks run where they are executed; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process: no receivers or cache maps left from an earlier one.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
    }

    private static void clear(final Class<?> owner, final String staticField) throws ReflectiveOperationException {
        final Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Creates AudioCacheService and hands its binder to whoever binds it. */
    AudioCacheService bindCache() {
        final AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class.getName(), null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    /** The running service of the class, created when there is none. */
    Service service(final String className, final Intent intent) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Hands one intent to its service, without waiting for the service's worker. */
    Service start(final Intent intent) {
        final Service service = service(intent.getComponent().getClassName(), intent);
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Starts each service that the app asked for, until none is left. */
    void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Robolectric records a bind as a start too.
            if (!intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                start(intent);
            }
        }
    }

    /** Lets the workers and then the main looper finish; an IntentService done stops. */
    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        services.values().removeIf(controller -> {
            final boolean stopped = controller.get() instanceof IntentService
                    && shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                controller.destroy();
            }
            return stopped;
        });
    }
}
