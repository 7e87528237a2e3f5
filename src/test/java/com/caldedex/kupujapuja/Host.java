/*
 * Drives IntentServices and the main looper by hand under Robolectric. handle builds a service for
 * the intent's component, calls its protected onHandleIntent by reflection on the calling thread,
 * then destroys the service. idle advances the paused main looper by 100 ms so posted work, such
 * as local broadcasts, runs. run repeats this for every service the app has started, and waitFor
 * polls for results made on other threads. reset must run before a test registers receivers.
 */
package com.caldedex.kupujapuja;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's host here: it hands each intent that the app starts to a new instance of its
 * IntentService, as Android would, and runs what was posted to the main thread.
 */
final class Host {
    private Host() {
    }

    /**
     * Until nothing is left to do: runs the main thread, then the next started service.
     */
    static void run() {
        idle();
        // Idles after each service, since handling one may post work or start further services.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            handle(intent);
        }
    }

    /**
     * Each test is a new process: the support library's LocalBroadcastManager is one a process.
     */
    static void reset() throws ReflectiveOperationException {
        // Clearing the singleton field makes the next getInstance build a new manager, dropping
        // receivers left from earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void handle(Intent intent) {
        try {
            ServiceController<? extends IntentService> controller = create(intent);
            // onHandleIntent is protected, so it is reached by reflection; reflection failures
            // become an AssertionError.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends IntentService> create(Intent intent) throws ClassNotFoundException {
        Class<? extends IntentService> type =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main thread until the condition holds, for work done on other threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep plus an idle, roughly five seconds before the timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
