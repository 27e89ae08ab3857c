/*
 * Helpers for the Robolectric tests. One runs the recorded service starts and delivers their
 * broadcasts; the other clears static instances through reflection between tests.
 */
package com.obbetra.mikualarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obbetra.mikualarm.data.DatabaseHelper;
import com.obbetra.mikualarm.service.LoadAlarmsService;
import com.obbetra.mikualarm.service.PushWakeLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** What Robolectric, as the app's host, does not do by itself. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the services the app started, as Android would, and delivers what they sent. */
    public static void runStartedServices() {
        Intent intent;
        // Each call removes the intent from Robolectric's record, so the loop ends once every
        // recorded start is handled; each one is run as LoadAlarmsService.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(LoadAlarmsService.class, intent).create().handleIntent();
        }
        // Delivers the local broadcasts that the services posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's singletons outlive a test in Robolectric's sandbox; a new process starts without. */
    public static void resetSingletons() throws Exception {
        for (Field field : new Field[]{DatabaseHelper.class.getDeclaredField("sInstance"),
                PushWakeLock.class.getDeclaredField("sCpuWakeLock")}) {
            // Both fields are private statics; once they are null, the next
            // DatabaseHelper.getInstance builds a new helper bound to the current application.
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
