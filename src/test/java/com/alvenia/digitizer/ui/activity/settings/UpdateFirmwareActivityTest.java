/*
 * Drives the firmware update from the main screen onwards under Robolectric. setUp stops every
 * host service, clears stored pictures, grants permissions, turns Bluetooth on, stores the pad's
 * MAC, and has the pad report version 1200 and advertise. Each test then goes through
 * openFromTheSync: it builds the main screen, waits in await for it to start
 * UpdateFirmwareActivity, and builds that screen from the same intent. await moves the shadow
 * clock on in 10 ms steps and records the progress ring into shown, while onReply watches reply
 * events for an OTA error. tearDown destroys whichever screens are still alive, then stops the
 * services and closes the pad.
 */
package com.alvenia.digitizer.ui.activity.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.custom.CustomCircleProgressBar;

import common.lib.android.util.tools.PreferenceUtil;

import host.Pad;
import host.Services;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * The firmware update as the app reaches it: the main screen connects to the saved pad, syncs, and
 * finds an old firmware; the pad then waits for the file as a YMODEM receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareActivityTest {
    private static final String MAC = "C0:4D:00:00:00:01";
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    /**
     * One pad per test instance, closed in tearDown; setUp gives it its version before it
     * advertises.
     */
    private final Pad pad = new Pad("Pad One", MAC);
    private ActivityController<MainActivity> main;
    private ActivityController<UpdateFirmwareActivity> update;
    private CustomCircleProgressBar ring;
    /** The progress ring's values as they came. */
    private final Set<Integer> shown = new TreeSet<>();
    /**
     * onReply may run on whichever thread posts the event, and await's condition reads the flag
     * from the test thread, so the field is volatile.
     */
    private volatile boolean otaError;

    @Before
    public void setUp() throws Exception {
        Services.stopAll();    // a new process: no screen of an earlier test answers the pad
        app.getDbManager().delete(PictureBean.class);    // one database for all tests of the run
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Stored before any screen is built, so the main screen built in openFromTheSync finds
        // this pad's MAC.
        PreferenceUtil.putString(app, "DEVICE_MAC", MAC);
        Services.startRequested();
        // The tests rely on this version counting as old, so that the sync opens the update screen
        // rather than staying on the main screen.
        pad.setVersion(1200);
        pad.advertise();
        // Registered so onReply sees reply events; tearDown unregisters it first, before any
        // screen is destroyed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The update screen is torn down before the main screen under it. A null controller means
        // the test never built that screen, and a screen the test already destroyed itself is
        // skipped, so nothing is destroyed twice.
        for (ActivityController<?> controller : new ActivityController<?>[]{update, main}) {
            if (controller != null && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Services.stopAll();
        pad.close();
    }

    @Subscribe
    public void onReply(BleResponseEvent event) {
        // The |= keeps the flag once set, so a later reply without the error can't clear it; a
        // reply with no data counts as no error.
        otaError |= event.getData() != null && new String(event.getData()).contains("OTA=ERR");
    }

    /**
     * Lets time pass on the main thread as it passes for the pad, noting the ring's value after
     * each of the main thread's tasks: the transfer's and the timer's values can come in one pass.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Wall-clock limit of 20 seconds, checked once per pass; a condition still false after
        // that fails the test with "not in time".
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("not in time", System.currentTimeMillis() < deadline);
            // Advancing the virtual clock makes delayed main-thread tasks, such as timers, come
            // due in this pass.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (ring != null) {
                    shown.add(ring.getProgress());
                }
            }
            // Real time has to pass too, because the condition can depend on work that isn't on
            // the main looper.
            Thread.sleep(10);
        }
    }

    /** The main screen connects and syncs; the update screen it starts is opened over it. */
    private UpdateFirmwareActivity openFromTheSync() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line returns the same one.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateFirmwareActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing mirrors Android pausing the screen that the update screen now covers.
        main.pause();
        update = Robolectric.buildActivity(UpdateFirmwareActivity.class, intent).setup();
        // Once ring is set, await starts recording its values into shown.
        ring = update.get().findViewById(R.id.updatefirmwareactivity_layout_updateText_progress);
        assertEquals(ConnectMode.UPDATE, app.getConnectMode());
        return update.get();
    }

    @Test
    public void anOldFirmwareIsUpdatedWithTheAssetAfterTheSync() throws Exception {
        UpdateFirmwareActivity screen = openFromTheSync();
        // The pad has already been asked for its pages by the sync before the update screen came
        // up.
        assertTrue(pad.received().contains("AI+PAGE"));
        // shown is a TreeSet and keeps distinct values only, so a size above 3 means the ring has
        // shown at least four different values.
        await(() -> shown.size() > 3);
        // Pressing back in the middle of the transfer must not close the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        await(screen::isFinishing);
        // The path is relative to the module directory, which is the working directory the test is
        // run from.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/mebook_up_v1.2.10_Build180421.bin")), pad.firmware());
        assertTrue(shown.contains(100));    // the whole file acknowledged
        update.pause().stop().destroy();
        // Destroying the update screen puts the app back into NORMAL connect mode.
        assertEquals(ConnectMode.NORMAL, app.getConnectMode());
    }

    @Test
    public void otaErrStopsTheProgressAndTheScreenStays() throws Exception {
        // Set before the screen opens, so the pad answers the very first transfer with the error.
        pad.failUpdate();
        UpdateFirmwareActivity screen = openFromTheSync();
        await(() -> otaError);
        // The value is sampled once the error has arrived; 1.5 s of real time then pass while
        // await keeps running the main looper, and the ring must not have moved.
        int progress = ring.getProgress();
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(progress, ring.getProgress());
        assertFalse(screen.isFinishing());
        // A null firmware means the pad never took a complete file.
        assertNull(pad.firmware());
    }

    @Test
    public void theLinkLostDuringTheTransferClosesTheScreen() throws Exception {
        UpdateFirmwareActivity screen = openFromTheSync();
        // The link is dropped as soon as the update screen is open, while the transfer is still
        // running.
        pad.drop();
        await(screen::isFinishing);
        assertNull(pad.firmware());
    }
}
