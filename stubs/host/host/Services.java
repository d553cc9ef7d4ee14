package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host side: does for the app's services what a phone's system does. Robolectric only records
 * startService and bindService; this creates each requested service once, runs onStartCommand
 * for every start, creates a service on its first bind with BIND_AUTO_CREATE (binds made in
 * Application.onCreate included, through ShadowBindingContextImpl), and hands a service's binder
 * to Robolectric so that every bind connects to that same instance. Shared by the start and the
 * tests.
 */
public final class Services {
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    private Services() {
    }

    /**
     * Runs every startService the app has made since the last call, in order.
     */
    public static void startRequested() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            controller(serviceClass(intent), intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The service a bind with BIND_AUTO_CREATE names, created unless it runs (called by
     * ShadowBindingContextImpl before it connects the bind).
     */
    static void create(Intent intent) {
        controller(serviceClass(intent), intent);
    }

    /**
     * The running instance of a service, created if it does not run yet; for a test that needs
     * the instance itself.
     */
    public static <T extends Service> T bind(Class<T> cls) {
        return cls.cast(controller(cls, new Intent(app(), cls)).get());
    }

    /**
     * Ends the app's process: destroys every service this class created, and the process-wide
     * event bus goes with them, screens still subscribed to it included.
     */
    public static void stopAll() {
        app();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
        Application app = app();
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent);
            running.put(cls, controller);
            // as ServiceController.create(), but the main looper's queue, where binds may wait for
            // this service, runs only once its binder is handed over
            shadowOf(Looper.getMainLooper()).runPaused(controller.get()::onCreate);
            Intent bindIntent = new Intent(app, cls);
            IBinder binder = controller.get().onBind(bindIntent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                        new ComponentName(app, cls), binder);
            }
            shadowOf(Looper.getMainLooper()).idleIfPaused();
        }
        return controller;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("service not in the build: " + intent, e);
        }
    }

    /**
     * The current application; a new one (the next test) forgets the services of the last.
     */
    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            running.clear();
            startId = 0;
        }
        return current;
    }
}
