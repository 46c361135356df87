package com.valvoria.laguviavallenoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the app's services under Robolectric, which only records a start:
 * runs each started service in turn and delivers the local broadcasts that follow.
 */
final class AndroidHost {

    private AndroidHost() {
    }

    /** Runs the services started so far and those that they start; returns the intents run. */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws ClassNotFoundException {
        List<Intent> run = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            run.add(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return run;
    }
}
