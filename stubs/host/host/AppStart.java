/*
 * The start (host side, not the app): does with the app what a phone does and no more. It starts
 * the stand-in pad and the local servers (pointing the app's settings at them), turns Bluetooth
 * on, runs the services the app starts or binds (host.Services), launches the manifest's
 * launcher activity with the launcher intent, lets time pass, follows each activity the app
 * starts, saves a PNG of each screen under target/screens/ and prints the screens' names. Where
 * a screen waits for the user, it does what a user would (Agree; Allow on the system's permission
 * request; the pad in the list, then Next; Done), printing each step.
 *
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 *
 * A -Dpref.NAME=true|false sets a boolean setting before the launch (e.g. -Dpref.FIRST_USE=false
 * for an app that has been through the guide).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final String PAD_NAME = "Pad One";
    private static final String PAD_MAC = "C0:4D:00:00:00:01";

    private final File screens = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("pref.")) {
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putBoolean(key.substring(5), Boolean.parseBoolean(System.getProperty(key))).commit();
            }
        }
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        FtpServerHost uploads = new FtpServerHost(new File("target/ftp-home"));
        uploads.pointAppAt(app);
        RecognitionServer recognition = new RecognitionServer();
        recognition.pointAppAt(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Pad pad = new Pad(PAD_NAME, PAD_MAC).advertise();
        System.out.println("pad " + PAD_NAME + " (" + PAD_MAC + ") advertising; upload server 127.0.0.1:"
                + uploads.port + ", recognition server ws://127.0.0.1:" + recognition.getPort());
        Services.startRequested();
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> current = open(launch, null);
            for (int step = 0; step < 20; step++) {
                Intent next = waitForNext(2000);
                if (next == null && act(current.get())) {
                    next = waitForNext(5000);
                }
                if (next == null) {
                    break;
                }
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    allow(current, next);
                    continue;
                }
                if (next.getComponent() == null) {
                    // another of the system's own screens: the start stops there
                    System.out.println("    the system shows " + next.getAction());
                    break;
                }
                current = open(next, current);
            }
            System.out.println("stopped at " + current.get().getClass().getSimpleName() + "; pad "
                    + (pad.isNotifying() ? "connected" : "not connected") + ", battery "
                    + PreferenceManager.getDefaultSharedPreferences(app).getString("DEVICE_POWER", "?") + "%");
            System.out.println("the pad received " + pad.received());
            save(current.get());
        } finally {
            Services.stopAll();
            pad.close();
            recognition.shutdown();
            uploads.stop();
        }
    }

    /** What a user does on a screen that waits for them; false where there is nothing to do. */
    private boolean act(Activity screen) throws Exception {
        switch (screen.getClass().getSimpleName()) {
            case "ProtocolActivity":
                return press(screen, "protocolactivity_layout_agree", "Agree");
            case "GuideSelectDeviceActivity":
                RecyclerView list = screen.findViewById(id("guideselectdeviceactivity_layout_deviceList"));
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView row = (TextView) list.getChildAt(i);
                    if (PAD_NAME.contentEquals(row.getText())) {
                        save(screen);
                        System.out.println("    the user picks " + PAD_NAME + " from the list");
                        row.performClick();
                        return press(screen, "guideselectdeviceactivity_layout_next", "Next");
                    }
                }
                return false;
            case "GuideCompleteActivity":
                return press(screen, "guidecompleteactivity_layout_done", "Done");
            default:
                return false;
        }
    }

    private boolean press(Activity screen, String id, String label) {
        System.out.println("    the user presses " + label);
        screen.findViewById(id(id)).performClick();
        return true;
    }

    private int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * The system's permission request, answered as a user pressing Allow: the screen pauses under
     * the system's dialog, the permissions are granted, the result goes to the screen, it resumes.
     */
    private void allow(ActivityController<? extends Activity> current, Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("    the system asks for " + Arrays.toString(names) + "; the user presses Allow");
        current.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(current.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        current.resume();
    }

    /** Brings the activity to the front as the system would, then saves its screen. */
    private ActivityController<? extends Activity> open(Intent intent, ActivityController<? extends Activity> previous)
            throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        passTime(300);
        save(controller.get());
        return controller;
    }

    private Intent waitForNext(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            passTime(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Time passes on the main looper's clock and for the pad and the Bluetooth threads alike. */
    private void passTime(long millis) {
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Services.startRequested();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String name = activity.getClass().getSimpleName();
        File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + shots + ": " + name + " -> " + file.getPath());
    }
}
