/*
 * Gives tests a small service runtime: each recorded start is popped and handed to one shared
 * instance of its class. An IntentService's queued work runs by idling its worker looper, and the
 * main looper is idled between intents so local broadcasts arrive. Receivers may start further
 * services, which the same loop then runs. A new host imitates a new process.
 */
package com.valvoria.laguviavallenoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app's services under Robolectric, which only records a start: one
 * running instance of each service, handed each started intent in turn, and the local broadcasts
 * that follow delivered.
 */
final class AndroidHost {

    /**
     * Never emptied, so a service that stops itself is still reused for the host's life.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    /** A new process: its LocalBroadcastManager holds no receiver of an earlier test. */
    AndroidHost() {
        // Clearing the singleton field makes the next getInstance build a fresh manager, so
        // receivers from an earlier host get nothing more.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of the service, created as Android creates it when there is none. */
    <T extends Service> T service(Class<T> serviceClass) {
        if (!running.containsKey(serviceClass)) {
            // create() runs onCreate before the first onStartCommand, as Android does.
            running.put(serviceClass, Robolectric.buildService(serviceClass).create().get());
        }
        return serviceClass.cast(running.get(serviceClass));
    }

    /** Runs the services started so far and those that they start; returns the intents run. */
    List<Intent> runStartedServices() throws ClassNotFoundException {
        List<Intent> run = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Started intents must name their component; the class is loaded by that name.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            // mServiceLooper is IntentService's private looper, read by reflection; idling it runs
            // onHandleIntent on this thread before the loop continues.
            if (service instanceof IntentService) {
                // The worker thread that handles the intents queued by onStartCommand.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            run.add(intent);
            // Broadcasts sent from the worker wait on the main looper; idling delivers them, and
            // any service a receiver starts is taken on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return run;
    }
}
