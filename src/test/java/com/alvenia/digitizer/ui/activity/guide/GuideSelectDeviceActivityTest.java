/*
 * Tests pairing from the guide's scanned device list. setUp grants the permissions, enables the
 * Bluetooth adapter, starts the requested services and has one Pad advertise. Each test opens the
 * screen through Screens with a REGUIDE extra and waits for the pad's row in the RecyclerView. It
 * then clicks the row, Next, Skip or the scan icon, and checks the next screen, the stored
 * preferences, the commands the pad received and the state of Next and the progress bar. One test
 * registers the class on EventBus so onState can record Next's visibility at each
 * ConnectionStateEvent.
 */
package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.MainActivity;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Pad;
import host.Services;

/** Pairing from the device list, with the Bluetooth service and the stand-in pad running. */
@RunWith(RobolectricTestRunner.class)
public class GuideSelectDeviceActivityTest {
    private static final String MAC = "C0:4D:00:00:00:01";
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();
    private Pad pad;
    /**
     * onState reads this screen, so it is set before registering on EventBus.
     */
    private GuideSelectDeviceActivity watched;
    /**
     * Visibility values in the order the connection states arrived, so the tests can check what
     * came before or after what.
     */
    private final List<Integer> nextShown = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        pad = new Pad("Pad One", MAC).advertise();
    }

    @After
    public void tearDown() {
        screens.close();
        pad.close();
    }

    /**
     * Next's visibility as each connection state left it on the watched screen: the states may
     * come within one look, so Next is not looked at between them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
    public void onState(ConnectionStateEvent event) {
        // Priority -1 delivers this after any main-thread subscriber of default priority, so it
        // reads the visibility that those subscribers left.
        nextShown.add(next(watched).getVisibility());
    }

    /** Opens the screen as the protocol's Agree (first run) or the settings (re-guide) does. */
    private GuideSelectDeviceActivity open(boolean reguide) {
        // REGUIDE false is the first run, whose Done and Skip lead to the main screen. True is a
        // rerun from the settings.
        return screens.open(GuideSelectDeviceActivity.class,
                new Intent(app, GuideSelectDeviceActivity.class).putExtra("REGUIDE", reguide));
    }

    /** The list's rows as shown, once the scan has shown the pad. */
    private static RecyclerView padListed(GuideSelectDeviceActivity screen) {
        RecyclerView list = screen.findViewById(R.id.guideselectdeviceactivity_layout_deviceList);
        // Only the first row is checked, so this needs just one row to have appeared.
        Screens.until(() -> list.getChildCount() > 0);
        assertEquals("Pad One", ((TextView) list.getChildAt(0)).getText().toString());
        return list;
    }

    private static TextView next(GuideSelectDeviceActivity screen) {
        return screen.findViewById(R.id.guideselectdeviceactivity_layout_next);
    }

    @Test
    public void thePadChosenFromTheListIsConnectedAskedAboutItselfAndDoneOpensTheMainScreen() {
        GuideSelectDeviceActivity screen = open(false);
        // Clicking the row only selects the pad, and Next starts the connection.
        padListed(screen).getChildAt(0).performClick();
        next(screen).performClick();

        GuideCompleteActivity complete = screens.follow(GuideCompleteActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(MAC, PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        assertEquals("Pad One", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        // USER_ID is the pad's address without colons.
        assertEquals("C04D00000001", PreferenceUtil.getString(app, "USER_ID", ""));
        // PRODID=1 answers the last of the three queries, so all earlier replies have arrived and
        // been stored by then.
        Screens.until(() -> screens.replies.contains("PRODID=1"));
        // The pad is asked for its version, touch-panel parameters and product id, in that order
        // and nothing else.
        assertEquals(Arrays.asList("AI+VER", "AI+TPPARAMS", "AI+PRODID"), pad.received());
        assertEquals("1210", PreferenceUtil.getString(app, "FIRMWARE_VERSION", ""));
        // The touch panel is 1080 by 1510 with 1024 pressure levels. This is the same 1510/1080
        // ratio the splash test uses for thumbnail height.
        assertEquals(1080, PreferenceUtil.getInt(app, "DEVICE_TP_WIDTH", 0));
        assertEquals(1510, PreferenceUtil.getInt(app, "DEVICE_TP_HEIGHT", 0));
        assertEquals(1024, PreferenceUtil.getInt(app, "DEVICE_TP_PRESSURE", 0));
        assertEquals("1", PreferenceUtil.getString(app, "DEVICE_PRODID", ""));

        // On the first run Done starts MainActivity and finishes the completion screen.
        complete.findViewById(R.id.guidecompleteactivity_layout_done).performClick();
        assertEquals(MainActivity.class.getName(), screens.next().getComponent().getClassName());
        assertTrue(complete.isFinishing());
    }

    @Test
    public void theRememberedPadIsConnectedWhenSeenAgainAndASecondNextDisconnectsIt() {
        PreferenceUtil.putString(app, "DEVICE_MAC", MAC);
        PreferenceUtil.putString(app, "DEVICE_NAME", "Pad One");
        GuideSelectDeviceActivity screen = open(true);
        RecyclerView list = padListed(screen);
        // Advertising again stands for the remembered pad being seen again, which is enough for
        // the screen to connect it without a click.
        pad.advertise();
        Screens.until(pad::isNotifying);
        // While connected, Next shows the disconnect text. In a rerun nothing is started.
        Screens.until(() -> app.getString(R.string.disconnect_tip).contentEquals(next(screen).getText()));
        assertNull(screens.next());
        // the connected pad, listed once
        Screens.elapse(100);
        assertEquals(1, list.getChildCount());
        assertEquals("Pad One", ((TextView) list.getChildAt(0)).getText().toString());

        // A second Next disconnects the pad. Both checks are awaited: the pad stops notifying and
        // the app holds no connected device.
        next(screen).performClick();
        Screens.until(() -> !pad.isNotifying() && app.getConnectedDevice() == null);
        // The remembered address and name are stored as empty strings rather than left as they
        // were. The "x" default shows that they were stored.
        assertEquals("", PreferenceUtil.getString(app, "DEVICE_MAC", "x"));
        assertEquals("", PreferenceUtil.getString(app, "DEVICE_NAME", "x"));
        assertEquals(app.getString(R.string.select_connect_tip), next(screen).getText().toString());
        // Once disconnected, the pad shows up in the scan again.
        padListed(screen);
    }

    @Test
    public void aRefusedConnectionGivesNextBack() {
        pad.refuseConnections(true);
        GuideSelectDeviceActivity screen = open(false);
        padListed(screen).getChildAt(0).performClick();
        // Registering only after the row click means that only the states caused by Next are
        // recorded.
        watched = screen;
        EventBus.getDefault().register(this);
        next(screen).performClick();
        // Next is hidden while the connection is tried. A VISIBLE recorded after the first GONE
        // shows that it came back once the pad refused.
        Screens.until(() -> nextShown.contains(View.GONE));
        Screens.until(() -> nextShown.lastIndexOf(View.VISIBLE) > nextShown.indexOf(View.GONE));
        EventBus.getDefault().unregister(this);
        assertEquals(View.VISIBLE, next(screen).getVisibility());
        assertEquals(app.getString(R.string.select_connect_tip), next(screen).getText().toString());
        // The progress bar is left invisible, and no address is stored.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.guideselectdeviceactivity_layout_progressBar).getVisibility());
        assertNull(screens.next());
        assertEquals("", PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        padListed(screen);
    }

    @Test
    public void bluetoothTurnedOffEndsTheScanWithItsDialogAndOkTurnsItOnAndScansAgain() throws Exception {
        GuideSelectDeviceActivity screen = open(false);
        RecyclerView list = padListed(screen);
        // With Bluetooth off, the list empties, a dialog shows and the scan icon is disabled until
        // Bluetooth is back.
        pad.bluetoothOff();
        Screens.until(() -> list.getChildCount() == 0);
        Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.findViewById(R.id.guideselectdeviceactivity_layout_scan).isEnabled());

        // OK in the dialog turns the adapter back on. The pad then advertises again and is listed
        // once more.
        Screens.press(app.getString(R.string.ok));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        pad.bluetoothOn();
        padListed(screen);
    }

    @Test
    public void skipOpensTheMainScreenOnTheFirstRunAndTheScanIconTheCodeScanner() {
        GuideSelectDeviceActivity screen = open(false);
        // The scan icon starts GuideScanCodeActivity without finishing this screen.
        screen.findViewById(R.id.guideselectdeviceactivity_layout_scan).performClick();
        assertEquals(GuideScanCodeActivity.class.getName(), screens.next().getComponent().getClassName());
        // Skip on the first run starts MainActivity and finishes this screen.
        screen.findViewById(R.id.guideselectdeviceactivity_layout_jump).performClick();
        assertEquals(MainActivity.class.getName(), screens.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPadThePhoneKnowsNoNameOfIsRememberedByItsAddress() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName(null);
        GuideSelectDeviceActivity screen = open(false);
        RecyclerView list = screen.findViewById(R.id.guideselectdeviceactivity_layout_deviceList);
        Screens.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        next(screen).performClick();
        screens.follow(GuideCompleteActivity.class);
        assertEquals(MAC, PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        assertEquals("", PreferenceUtil.getString(app, "DEVICE_NAME", "x"));
    }

    @Test
    public void theRememberedPadListedBelowRowsOutOfSightIsConnectedWhenSeenAgain() {
        List<Pad> pads = new ArrayList<>();    // twelve more, the remembered one listed last
        // i from 10 to 21 gives twelve pads, with addresses ending ":10" to ":21". pads.get(11) is
        // the one ending ":21".
        for (int i = 10; i < 22; i++) {
            pads.add(new Pad("Pad " + i, "C0:4D:00:00:00:" + i).advertise());
        }
        Pad remembered = pads.get(11);
        PreferenceUtil.putString(app, "DEVICE_MAC", "C0:4D:00:00:00:21");
        try {
            GuideSelectDeviceActivity screen = open(true);
            RecyclerView list = screen.findViewById(R.id.guideselectdeviceactivity_layout_deviceList);
            // Thirteen items, the twelve plus the pad from setUp, must reach the adapter before
            // the laid-out rows are counted.
            Screens.until(() -> list.getAdapter().getItemCount() == 13 && list.getChildCount() > 0);
            // Fewer laid-out rows than items means some rows, including the remembered one, are
            // out of sight.
            assertTrue(list.getChildCount() < 13);
            // The remembered pad is connected once it is seen again, even though its row was never
            // laid out.
            remembered.advertise();
            Screens.until(remembered::isNotifying);
            Screens.until(() -> app.getString(R.string.disconnect_tip).contentEquals(next(screen).getText()));
        } finally {
            // The twelve extra pads are closed even when the test fails. The pad from setUp is
            // closed in tearDown.
            pads.forEach(Pad::close);
        }
    }
}
