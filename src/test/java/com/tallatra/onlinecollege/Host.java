/*
 * Gives each test a fresh simulated device and runs services by hand instead of letting them run
 * on their own. install ends the previous test's services, drops the LocalBroadcastManager
 * singleton, mounts external storage, makes every MediaPlayer source report a 2000 ms duration,
 * and routes binds to one cached instance per service class. settle drains queued start intents,
 * skips the ones BindShadow noted as binds, and delivers the rest to that same cached instance
 * through startCommand. It then idles the loopers and repeats until a round starts nothing. await
 * repeats settle until a condition holds or 10 s pass.
 */
package com.tallatra.onlinecollege;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric, which records service starts and binds but runs no
 * service: one live instance of each service class takes the binds and the started intents
 * (PendingIntents included), storage is mounted and the media player gets media info.
 */
final class Host {

    /**
     * Intents are matched by reference, so a bound intent and a started one with the same content
     * stay apart. The set is static and install never clears it: an entry only leaves when settle
     * meets that intent in the start queue.
     */
    private static final Set<Intent> BINDS = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Notes the intents that are bound, so that settle does not run them as starts. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // The intent is recorded before delegating, so it is already in the set when it shows
            // up in the started-service queue.
            BINDS.add(intent);
            // Delegating keeps the normal bind handling, which hands back the binder that bindable
            // registered for the component.
            return super.bindService(intent, connection, flags);
        }
    }

    /** The last test's host: app classes keep static state between tests, as in one process. */
    private static Host current;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class, created lazily by service(); install ends these
     * through the next host.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start commands across the host's life, so each delivered start gets a new id: 1, 2, 3
     * and so on.
     */
    private int startId;

    static Host install() {
        // A new test is a new process: the last one's services end and the broadcast manager,
        // which holds the old application, starts afresh.
        if (current != null) {
            for (ServiceController<? extends Service> controller : current.services.values()) {
                // Destroying the old controllers runs their onDestroy, so a service from the last
                // test cannot keep playing or posting into this one.
                controller.destroy();
            }
        }
        try {
            // Clearing the private static field makes the next getInstance build a manager for the
            // current application. If the field is absent, the test fails with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host host = new Host();
        current = host;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a 2000 ms duration and no preparation delay; tests expect "0:02"
        // totals and a 2000 seek-bar max from this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Called after current is set, so the service instances it creates belong to this host's
        // map.
        host.bindable();
        return host;
    }

    /** Every bind reaches the one instance of its service class. */
    private void bindable() {
        ComponentName player = new ComponentName(app, AudioService.class);
        // The binder comes from the cached instance, so a client that binds and an intent that
        // settle starts reach the same AudioService object.
        shadowOf(app).setComponentNameAndServiceForBindService(player, service(AudioService.class).onBind(new Intent()));
        Intent cache = new Intent(app, AudioCacheService.class);
        // AudioCacheService is registered by exact intent plus component, and the same intent is
        // passed to onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once per class per host; later calls reuse the controller.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The cast holds because each map entry was built from the class used as its key.
        return (T) controller.get();
    }

    ActivityController<Audio535506> launch() {
        // setup takes the activity through create, start and resume; settle then runs whatever
        // services that startup queued.
        ActivityController<Audio535506> controller = Robolectric.buildActivity(Audio535506.class).setup();
        settle();
        return controller;
    }

    /** Runs queued service starts and idles every looper until nothing more is started. */
    void settle() {
        // Fifty rounds cap a chain of services that keep starting one another; after the last
        // round settle simply returns.
        for (int round = 0; round < 50; round++) {
            boolean started = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records binds as starts too; a bind is no start command.
                if (BINDS.remove(intent)) {
                    continue;
                }
                started = true;
                Class<?> type;
                try {
                    // Only explicit intents can be delivered here, because a null component throws
                    // a NullPointerException.
                    type = Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Makes sure a controller exists, creating the service on its first start, so the
                // lookup on the next line never returns null.
                service(type.asSubclass(Service.class));
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
            // The main looper is idled before and after the background loopers, so results they
            // post back to the main thread are handled in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Another round runs if anything started or idling queued a new start.
            if (!started && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Settles until the condition holds; background work such as AsyncTasks gets up to 10 s. */
    void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, because AsyncTask work runs on real threads and not on
        // the paused looper clock.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which is what ends the loop when the condition is never met.
                fail("condition not reached");
            }
            try {
                // A 10 ms sleep gives background threads time to progress between settles.
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
