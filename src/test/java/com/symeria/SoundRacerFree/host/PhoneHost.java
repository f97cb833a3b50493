package com.symeria.SoundRacerFree.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part that Robolectric leaves out: a service that the app starts runs (created once,
 * then given each start command) and a service that it stops is destroyed, while the main looper
 * runs on the fake clock.
 */
public final class PhoneHost {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Runs the main looper for the given fake milliseconds in steps of 10, serving the app's
     * service calls. A step runs the tasks due by its end, as the phone's looper would in that
     * time; a task that sleeps past the step leaves the tasks it posted to the next steps.
     */
    public void run(long millis) {
        ShadowLooper main = shadowOf(getMainLooper());
        for (long t = 0; t < millis; t += 10) {
            runServices();
            long end = SystemClock.uptimeMillis() + 10;
            for (Duration next = main.getNextScheduledTaskTime(); !next.isZero() && next.toMillis() <= end;
                    next = main.getNextScheduledTaskTime()) {
                main.runOneTask();
            }
            if (SystemClock.uptimeMillis() < end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
            }
        }
        runServices();
    }

    /**
     * Stops, then starts, the services the app asked for so far: the host keeps the two kinds of
     * call apart, and a screen's stop comes before the next screen's start.
     */
    public void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStoppedService(); i != null; i = app.getNextStoppedService()) {
            ServiceController<? extends Service> service = services.remove(i.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), i).create();
                services.put(name, service);
            }
            service.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** The running instance of a service, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
