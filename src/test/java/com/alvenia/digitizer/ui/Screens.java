package com.alvenia.digitizer.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import host.Pad;
import host.Services;

/**
 * Test helper: opens screens from the intents the app sends, records the commands the screens
 * post to the Bluetooth service ("ACTION" or "ACTION:data"/"ACTION:mac") and the pad's replies
 * they get, lets time pass for the pad and the Bluetooth threads, and closes all at the end.
 */
public class Screens {
    public final List<String> commands = new ArrayList<>();
    public final List<String> replies = new ArrayList<>();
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReply(BleResponseEvent event) {
        replies.add(event.getResponse());
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** Opens the screen that the app starts next (waiting for it); fails when it starts another. */
    public <T extends Activity> T follow(Class<T> cls) {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = next()) != null);
        Intent intent = started[0];
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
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

    /**
     * Lets time pass, on the main looper's clock and for the pad's and RxAndroidBle's own threads
     * alike, until the condition holds; fails after 20 s.
     */
    public static void until(Callable<Boolean> condition) {
        await(condition, true);
    }

    /** As until, but the main looper runs only what is due: its clock stays where it is. */
    public static void idleUntil(Callable<Boolean> condition) {
        await(condition, false);
    }

    private static void await(Callable<Boolean> condition, boolean clockMoves) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("not in time");
                }
                if (clockMoves) {
                    pass(10);
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a PNG of the view, drawn over white, at the path (under target/). */
    public static void savePng(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets this much time pass (see until). */
    public static void elapse(int millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Connects the pad as a screen does (CONNECTSTATE, then CONNECT) and, as the app does, waits
     * 200 ms past CONNECTED before the first command.
     */
    public static RxBleDevice connect(Pad pad, String mac) {
        RxBleDevice device = DigitizerApplication.getInstance().getBleClient().getBleDevice(mac);
        for (BluetoothAction action : new BluetoothAction[]{BluetoothAction.CONNECTSTATE, BluetoothAction.CONNECT}) {
            BleWriteEvent event = new BleWriteEvent(action);
            event.setDevice(device);
            EventBus.getDefault().post(event);
        }
        until(() -> device.getConnectionState() == RxBleConnectionState.CONNECTED && pad.isNotifying());
        elapse(200);
        return device;
    }

    /** Presses the button with this text on the dialog shown last. */
    public static void press(String text) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no " + text + " on the dialog");
        }
        button.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void close() {
        for (ActivityController<?> controller : open) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        EventBus.getDefault().unregister(this);
        Services.stopAll();
    }
}
