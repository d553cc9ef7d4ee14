package host;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * Host side (a Robolectric shadow, registered in robolectric.properties): the system's part of
 * bindService. Robolectric only records a bind; for BIND_AUTO_CREATE this has host.Services
 * create the service on the main thread, after the caller's own work (Application.onCreate
 * included), and only then lets Robolectric connect the bind to it, as a phone does. A bind
 * undone before that is dropped.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBindingContextImpl extends ShadowContextImpl {
    private final Set<ServiceConnection> pending = new HashSet<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if ((flags & Context.BIND_AUTO_CREATE) == 0 || intent.getComponent() == null) {
            return super.bindService(intent, connection, flags);
        }
        pending.add(connection);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pending.remove(connection)) {
                Services.create(intent);
                super.bindService(intent, connection, flags);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!pending.remove(connection)) {
            super.unbindService(connection);
        }
    }
}
