/*
 * Runs the app's services inside a Robolectric test process, so intents can drive them and their
 * output can be watched. A host keeps one ServiceController per service class: start builds or
 * reuses that controller and delivers an intent. settle then pumps the main looper, starts any
 * services the app asked for, and waits for background AsyncTasks and loopers. Two shadow classes
 * record every local broadcast and posted notification into shared static lists, which the
 * constructor empties so that each host begins clean. Results are complete only after settle
 * returns.
 */
package com.peltato.renungan.jiwa.renungan.embun.pagi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start: Android's part for the app's services, under Robolectric. It reads the file named by
 * -Dintents, one `am startservice` line each (-n .Service -a ACTION --es/--ez/--ei/--el KEY VALUE,
 * --ei KEY @array/NAME for a resource id), with external storage mounted; it starts each service
 * as Android does, a service once created staying for later lines, then each service that the app
 * asks Android to start, and runs the loopers until all is done. It prints each local broadcast
 * that the app sends, with its extras, and each notification posted.
 *
 *   mvn -q test -Dtest=AppHost -Dintents=FILE
 *
 * The tests start the app through it too; the shadows are named in robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Static because the shadow classes below are static and have no host to reach. The list is
     * synchronized because a broadcast may be sent from a pool thread; iterating still needs the
     * explicit lock that actions() takes.
     */
    static final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    static final List<Notification> notifications = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only by run, so the tests that reuse this class stay silent.
     */
    private static boolean printing;

    /**
     * The number of tasks handed to the overridden executor that have not yet finished; settle
     * counts any value above zero as work left.
     */
    private static final AtomicInteger asyncTasks = new AtomicInteger();

    /**
     * Keyed by the full class name, so a service is created once and later intents reach the same
     * instance, as on a device.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Pre-incremented on every start and shared across services, so the first start gets id 1.
     */
    private int startId;

    /**
     * A new host is a new process for the support library's broadcast manager, which Robolectric
     * does not reset between tests.
     */
    public AppHost() {
        // Nulling the support library's static singleton makes the next getInstance build a fresh
        // manager, dropping receivers that an earlier test's services registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        broadcasts.clear();
        notifications.clear();
    }

    @Test
    public void run() throws Exception {
        printing = true;
        // Each line is settled before the next is read, so a later line sees every effect of the
        // earlier ones.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            if (!line.isBlank()) {
                print("start " + line.trim());
                start(parse(line.trim().split("\\s+")));
                settle();
            }
        }
    }

    /**
     * Each option consumes its following words through ++i, so an option missing its value throws
     * ArrayIndexOutOfBoundsException. For example, "-n .AudioCacheService" becomes the package
     * name plus ".AudioCacheService". --ez gives false for anything but "true" in any case.
     */
    static Intent parse(String[] words) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        for (int i = 0; i < words.length; i++) {
            String option = words[i];
            if (option.equals("-n")) {
                String name = words[++i];
                intent.setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
            } else if (option.equals("-a")) {
                intent.setAction(words[++i]);
            } else if (option.equals("--es")) {
                intent.putExtra(words[++i], words[++i]);
            } else if (option.equals("--ez")) {
                intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
            } else if (option.equals("--ei")) {
                String key = words[++i], value = words[++i];
                // For example, "@array/NAME" is looked up as "array/NAME" in the app's package;
                // getIdentifier returns 0 when no such resource exists.
                intent.putExtra(key, value.startsWith("@")
                        ? context.getResources().getIdentifier(value.substring(1), null, context.getPackageName())
                        : Integer.parseInt(value));
            } else if (option.equals("--el")) {
                intent.putExtra(words[++i], Long.parseLong(words[++i]));
            } else {
                throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        return intent;
    }

    /**
     * Creates the intent's service the first time, then hands it the intent.
     */
    @SuppressWarnings("unchecked")
    ServiceController<?> start(Intent intent) throws ClassNotFoundException {
        // Storage is mounted again on every start, so a test that unmounted it gets it back on its
        // next start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on Android's pool, counted so that settle knows when they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so settle can never read zero while a task waits
            // for a pool thread.
            asyncTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Done in finally so that a task which throws still lets settle finish instead
                    // of looping forever.
                    asyncTasks.decrementAndGet();
                }
            });
        });
        // An intent without a component (no -n) fails here with a NullPointerException.
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null) {
            // create runs onCreate once, with the first intent as the service's intent.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        // Calls onStartCommand with flags 0. The controller is returned so callers can get() the
        // service or destroy() it.
        return service.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the main looper and starts the services that the app asked for, until no looper and no
     * AsyncTask has work left.
     */
    void settle() throws Exception {
        while (true) {
            // Runs everything posted to the main thread, including the results that finished
            // AsyncTasks hand back.
            shadowOf(Looper.getMainLooper()).idle();
            // Services that the app started are queued by the shadow application. Each one is
            // started, and the loop goes back to idling, because starting it may post more work.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                start(next);
                continue;
            }
            boolean busy = asyncTasks.get() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A looper whose thread has ended is ignored, since its queue can no longer drain.
                busy |= looper.getThread().isAlive() && !shadowOf(looper).isIdle();
            }
            if (!busy) {
                return;
            }
            // A short pause lets pool threads make progress instead of spinning on the counters.
            Thread.sleep(5);
        }
    }

    /**
     * Keeps only the text after the last dot, so "….STATUS_CHANGE" becomes "STATUS_CHANGE". An
     * action with no dot gives lastIndexOf -1, so the whole string is kept.
     */
    static List<String> actions() {
        List<String> actions = new ArrayList<>();
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private static void print(String line) {
        if (printing) {
            // Drops the package prefix from class names and actions to shorten the output.
            System.out.println(line.replace("com.peltato.renungan.jiwa.renungan.embun.pagi.", ""));
        }
    }

    /**
     * Gives " key=value" for each extra, each with a leading space, so the result can be appended
     * after the action. A null bundle gives an empty string.
     */
    private static String format(Bundle extras) {
        StringBuilder text = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    /**
     * Records and prints each broadcast, then runs the real method, so receivers in the app still
     * get it.
     */
    @Implements(LocalBroadcastManager.class)
    public static class Broadcasts {
        @RealObject private LocalBroadcastManager real;

        @Implementation
        public boolean sendBroadcast(Intent intent) {
            broadcasts.add(intent);
            print("broadcast " + intent.getAction() + format(intent.getExtras()));
            // Goes through Sender because calling sendBroadcast on real would land in this shadow
            // again and recurse.
            return reflector(Sender.class, real).sendBroadcast(intent);
        }
    }

    @ForType(LocalBroadcastManager.class)
    interface Sender {
        @Direct
        boolean sendBroadcast(Intent intent);
    }

    @Implements(NotificationManager.class)
    public static class Notifications extends ShadowNotificationManager {
        @Override
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            notifications.add(notification);
            Bundle extras = notification.extras;
            // getInt gives 0 for a missing progress extra, so a notification without progress
            // prints "progress=0/0".
            print("notification " + id + " channel=" + notification.getChannelId() + " title=" + extras.get(Notification.EXTRA_TITLE)
                    + " text=" + extras.get(Notification.EXTRA_TEXT) + " progress=" + extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            super.notify(tag, id, notification);
        }
    }
}
