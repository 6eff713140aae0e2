/*
 * Runs the app's screen, its services and its background work under Robolectric, all on the test's
 * thread, so a test can drive them until nothing is left to run. The constructor clears static
 * state from earlier tests and gives every track fixed media info. It also sends AsyncTask work to
 * a paused executor and creates the cache service before the audio service. service() creates each
 * service once, keyed by class name, and registers its binder for every bind action.
 * deliverStarted() feeds started intents into onStartCommand. pump() repeats started intents,
 * queued tasks, IntentService worker loopers and the main looper until a whole round finds no
 * work. Tests read app, audioService and cacheService directly.
 */
package com.valvoria.aishanahlaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Does under Robolectric what Android does for the app: creates the services and hands their
 * binders to bindService, delivers started intents to onStartCommand, runs background work, and
 * gives the MediaPlayer each track's media info (a minute long).
 */
final class Host {
    /**
     * The binder of each service is registered once per action here, so a bind carrying any of
     * these actions reaches it.
     */
    private static final String[] BIND_ACTIONS = {AudioService.ACTION_PLAY,
            "com.valvoria.aishanahlaoffline.audio.action.START", "com.valvoria.aishanahlaoffline.AudioCache.action.START"};
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * AsyncTask work waits here and runs only when pump calls runAll, so tasks never run in the
     * middle of a test step.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * Services created so far, keyed by fully qualified class name; pump walks it to find
     * IntentService worker loopers.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Compared by identity, so two separately built intents with equal contents are both
     * delivered, while the same object returned again is delivered once.
     */
    private final Set<Intent> deliveredIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pre-incremented at each delivery, so start ids run 1, 2, 3 across all services together.
     */
    private int startId;

    Host() {
        // Each test is a new process: no static left from the one before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio591412_PlaylistManager.setLoadedPlaylist(null);
        // Every data source is 60000 ms long and prepares with no delay; a test that installs its
        // own provider after constructing Host replaces this one.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        // The cache's binder is registered before AudioService binds to it.
        cacheService = service(AudioCacheService.class.getName());
        audioService = service(AudioService.class.getName());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // A second call for the same class returns the stored instance without creating it again
        // or registering its binder again.
        Service service = services.get(className);
        if (service == null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(className).asSubclass(Service.class);
                // create() runs onCreate only; the service gets onStartCommand solely through
                // deliverStarted.
                service = Robolectric.buildService(serviceClass).create().get();
                ComponentName component = new ComponentName(app, serviceClass);
                // One onBind call with a component-only intent gives the binder that every action
                // below reuses.
                IBinder binder = service.onBind(new Intent().setComponent(component));
                // Robolectric matches a bind by the intent's action as well as its component.
                for (String action : BIND_ACTIONS) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(action).setComponent(component), component, binder);
                }
            } catch (ClassNotFoundException e) {
                // A class name that doesn't resolve fails the test here.
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        // Unchecked: if the caller's T doesn't match the named class, the ClassCastException
        // appears at the call site.
        return (T) service;
    }

    ActivityController<Audio591412> start(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible; pump
        // then runs the service starts and loads that these triggered.
        ActivityController<Audio591412> controller = Robolectric.buildActivity(Audio591412.class, intent).setup();
        pump();
        return controller;
    }

    ActivityController<Audio591412> start() {
        return start(new Intent(app, Audio591412.class));
    }

    /**
     * Hands each started intent to its service's onStartCommand, without waiting for the work that
     * an IntentService queues on its own thread. Returns how many were delivered.
     */
    int deliverStarted() {
        int delivered = 0;
        // Idling first lets work already posted on the main looper queue its service starts before
        // the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes the intent it returns, so the loop ends once no new start is queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound intents as started too; an intent both started and bound
            // is delivered once, and a bind-only intent carries a START action, which does nothing.
            if (deliveredIntents.add(intent)) {
                // A service first named by a started intent is created here on demand.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                delivered++;
            }
            // Idling after each delivery lets services started by this onStartCommand show up
            // within the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    /**
     * Runs everything the app set going until nothing is left.
     */
    void pump() {
        boolean busy;
        do {
            // Each kind of work can cause another: a delivered intent may queue a task, and a task
            // may start a service or post to the main looper. So the round repeats while any of
            // them did something.
            busy = deliverStarted() > 0;
            busy |= backgroundTasks.runAll() > 0;
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The worker looper is read reflectively by field name; idling it runs the
                    // onHandleIntent work that deliverStarted only queued.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            // Worker loopers don't set busy directly; what their work posts or starts is caught
            // here and keeps the loop going.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
        } while (busy);
    }
}
