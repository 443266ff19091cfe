/*
 * Stands in for the Android system under Robolectric. The constructor mounts storage and registers
 * a bind result for each of the two services. Each service is built once and kept by class name in
 * services. run alternates between handing queued start intents to onStartCommand and idling the
 * main looper, until the wall-clock time has passed. close destroys every service, so a test makes
 * a Host, calls run after each action and closes it at the end.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the program under Robolectric: it creates the services that
 * the screens bind, and hands every intent that the program starts a service with to that service,
 * as a device would. Storage is mounted.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; the insertion order lets close destroy the services in the order they
     * were created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Counts starts across all services, so the first start id is 1.
     */
    private int startId;
    /** bindService records its intent among the started ones too; a device does not start the service for it. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    Host()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(AudioService.class, "com.mivorio.beyoncesonghitsmp3.ilyasmusik.audio.action.START");
        bind(AudioCacheService.class, null);
    }

    private void bind(Class<? extends Service> type, String action)
    {
        // FilterComparison compares action, component and data but not extras, so only a started
        // intent built exactly like this one is skipped in run.
        Intent intent = new Intent(action, null, app, type);
        bindIntents.add(new Intent.FilterComparison(intent));
        // onBind runs once, here, so every later bind of this intent gets the same binder from the
        // same instance that service() returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // The first request builds the service and runs onCreate; later requests return that same
        // instance.
        if (controller == null)
        {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T)controller.get();
    }

    /** Runs the main looper and hands started intents to their services for the given time. */
    @SuppressWarnings("unchecked")
    void run(long millis) throws Exception
    {
        // Uses wall time, not the looper clock; do-while makes at least one pass even for zero
        // millis.
        long end = System.currentTimeMillis() + millis;
        do
        {
            Intent intent;
            // Each call removes the oldest recorded start, so intents are delivered in the order
            // they were sent.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                if (bindIntents.contains(new Intent.FilterComparison(intent)))
                {
                    continue;
                }
                // Requires an explicit component; the class is loaded from its name.
                Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
                service(type);
                // Flags 0 and a fresh start id for every intent.
                services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            }
            // Runs the main-looper tasks that are already due without moving its clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives other threads time to post work before the next pass.
            Thread.sleep(10);
        }
        while (System.currentTimeMillis() < end);
    }

    /** Ends every service, as the system does when the process goes. */
    void close()
    {
        for (ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
        // Clearing makes a later service() call build a fresh instance.
        services.clear();
    }
}
