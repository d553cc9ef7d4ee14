package com.alvenia.digitizer.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvenia.digitizer.event.BleWriteEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: opens screens from the intents the app sends, records the commands the screens
 * post to the Bluetooth service ("ACTION" or "ACTION:data"/"ACTION:mac"), and closes all at the end.
 */
public class Screens {
    public final List<String> commands = new ArrayList<>();
    private final List<ActivityController<?>> open = new ArrayList<>();

    public Screens() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onCommand(BleWriteEvent event) {
        String command = event.getType().name();
        if (event.getData() != null) {
            command += ":" + new String(event.getData()).trim();
        } else if (event.getDevice() != null) {
            command += ":" + event.getDevice().getMacAddress();
        }
        commands.add(command);
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** Opens the screen that the app started last; fails when it started another. */
    public <T extends Activity> T follow(Class<T> cls) {
        Intent intent = next();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", started " + intent);
        }
        return open(cls, intent);
    }

    public Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void close() {
        for (ActivityController<?> controller : open) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        EventBus.getDefault().unregister(this);
    }
}
