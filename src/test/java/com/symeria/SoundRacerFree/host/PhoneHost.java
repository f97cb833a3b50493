package com.symeria.SoundRacerFree.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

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

    /** Runs the main looper for the given fake milliseconds, serving the app's service calls. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            runServices();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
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
