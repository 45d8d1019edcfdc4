package com.dorlanex.ringtoneofnarutouzumakifree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part that Robolectric leaves out: it binds the app's bound services to real
 * instances and hands each started service's intents to one running instance of that service.
 */
public final class AppHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<Intent> bindIntents = new ArrayList<>();
    /** Every intent handed to a service so far in this test, in order. */
    public static final List<Intent> delivered = new ArrayList<>();
    private static int startId;
    private static Application app;

    private AppHost() {
    }

    /**
     * Robolectric keeps the app's static state from one test to the next, as one long-lived
     * process would: each test starts like a new process, with no running services, no static
     * playlist, cache maps or image cache, and a new LocalBroadcastManager.
     */
    private static Application application() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            bindIntents.clear();
            delivered.clear();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(Audio369127_PlaylistManager.class, "currentPlaylist", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
            ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
        }
        return app;
    }

    /** Makes bindService on AudioService and AudioCacheService connect to their running instances. */
    public static void bindServices() {
        bind(AudioService.class, "com.dorlanex.ringtoneofnarutouzumakifree.audio.action.START");
        bind(AudioCacheService.class, null);
    }

    /** Makes a bind with this action on the service connect to its running instance. */
    public static void bind(Class<? extends Service> serviceClass, String action) {
        Application app = application();
        Intent intent = new Intent(action, null, app, serviceClass);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service(serviceClass).onBind(intent));
    }

    /** Starts the test as a new process would; AppHost's other calls do it on their first use. */
    public static void reset() {
        app = null;
        application();
    }

    /** The running instance of a service, created on first use. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controller(serviceClass).get());
    }

    /**
     * Delivers every intent started so far, and idles the main looper. Robolectric lists the
     * intents of bindService calls among them too: those registered by bind are passed over.
     */
    public static void runStartedServices() {
        Application app = application();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBindIntent(intent)) {
                continue;
            }
            delivered.add(intent);
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                controller(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs started services and the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
        Application app = application();
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
            running.put(serviceClass, controller);
        }
        return controller;
    }
}
