/*
 * The start (host side, not the app): does with the app what a phone does and no more. It runs
 * the services the app starts (host.Services), launches the manifest's launcher activity with the
 * launcher intent, lets time pass, follows each activity the app starts, saves a PNG of each
 * screen under target/screens/ and prints the screens' names. Where a screen waits for the user
 * (the protocol's Agree), it presses that, as a user would.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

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
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /** What the user presses on a screen that waits for them: screen class -> view id name. */
    private static final Map<String, String> PRESSES =
            Collections.singletonMap("ProtocolActivity", "protocolactivity_layout_agree");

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
        Services.startRequested();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = open(launch, null);
        for (int step = 0; step < 20; step++) {
            Intent next = waitForNext(2000);
            String press = PRESSES.get(current.get().getClass().getSimpleName());
            if (next == null && press != null) {
                System.out.println("    press " + press);
                View view = current.get().findViewById(app.getResources().getIdentifier(press, "id", app.getPackageName()));
                view.performClick();
                next = waitForNext(1000);
            }
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {
                // the system's own screen (e.g. the permission request): the start stops there
                System.out.println("    the system shows " + next.getAction());
                break;
            }
            current = open(next, current);
        }
        System.out.println("stopped at " + current.get().getClass().getSimpleName());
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

    private void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Services.startRequested();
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
