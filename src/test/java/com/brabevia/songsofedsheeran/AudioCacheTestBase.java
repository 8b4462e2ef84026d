/*
 * Base for Robolectric tests of AudioCacheService. Before each test it registers a local receiver
 * for the service's broadcast actions, checks that the START intent resolves in the manifest, and
 * creates and starts the service. After each test it destroys the service and unregisters.
 * Subclasses send requests with start, then run each helper IntentService the service started with
 * runNext, which takes the next started intent from the application shadow, so tests must run
 * those services in the order the service started them. Broadcasts are delivered on the main
 * looper, so received only shows them after idle runs.
 */
package com.brabevia.songsofedsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts AudioCacheService as the app does and records what it broadcasts. The helper services that
 * it starts are run with the very intents it started them with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {

    /**
     * Prefixes that request, lastReceived and the tests join to a short name, for example ACTION +
     * "DOWNLOAD" or BROADCAST + "ERROR".
     */
    static final String ACTION = "com.brabevia.songsofedsheeran.AudioCache.action.";
    static final String BROADCAST = "com.brabevia.songsofedsheeran.AudioCache.broadcast.";
    static final String EXTRA = "com.brabevia.songsofedsheeran.extra.";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Every matching broadcast in delivery order; filled only while the main looper runs, and
     * cleared by switchToNewFile and by tests.
     */
    final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"SAVED", "LOADED", "ERROR", "DELETED", "STATUS_CHANGE",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED"})
            filter.addAction(BROADCAST + name);
        // An intent that carries categories matches only if the filter has all of them, so this
        // lets broadcasts with the default category through; an intent without categories still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        // Fails early if the service is not declared, since an undeclared service would otherwise
        // still be built by Robolectric.
        assertNotNull("not in the manifest", app.getPackageManager().resolveService(start, 0));
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    Intent request(String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    void start(Intent intent) {
        // Goes straight to onStartCommand on the running instance, then idles so broadcasts sent
        // during the call reach received.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    static void idle() {
        // Runs every task posted to the main looper, including the broadcast deliveries queued by
        // LocalBroadcastManager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service that was started, which must be of the given class. */
    @SuppressWarnings("unchecked")
    <T extends IntentService> Intent runNext(Class<T> serviceClass) {
        // Takes the oldest started intent not yet taken, checks its target class and manifest
        // entry, then handles it synchronously on this thread.
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", next);
        assertEquals(serviceClass.getName(), next.getComponent().getClassName());
        assertNotNull("not in the manifest", app.getPackageManager().resolveService(next, 0));
        Robolectric.buildIntentService(serviceClass, next).create().handleIntent();
        idle();
        return next;
    }

    /** Switches to a cache file that does not exist yet and runs its load. */
    void switchToNewFile(String filename) {
        // A file that does not exist yet still makes the service start a loader, which must be the
        // next started service; clearing afterwards leaves only the test's own broadcasts.
        service.switchTo(filename, false);
        runNext(AudioCacheLoader.class);
        received.clear();
    }

    Intent lastReceived(String name) {
        // Walks backwards so the latest broadcast with that name wins; null when there is none.
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(received.get(i).getAction()))
                return received.get(i);
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 10 ms sleep each, about 5 seconds, before failing. Each round
        // idles first, so main-looper work posted by the other thread runs before the check.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
