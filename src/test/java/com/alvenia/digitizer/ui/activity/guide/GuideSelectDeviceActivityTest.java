package com.alvenia.digitizer.ui.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.event.ScanResultEvent;
import com.alvenia.digitizer.ui.Screens;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanCallbackType;
import com.polidea.rxandroidble.scan.ScanResult;

import common.lib.android.util.tools.PreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GuideSelectDeviceActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        screens.close();
    }

    private RxBleDevice pad(String mac) {
        RxBleDevice device = app.getBleClient().getBleDevice(mac);
        shadowOf(device.getBluetoothDevice()).setName("Pad " + mac.substring(15));
        return device;
    }

    private static ScanResult seen(RxBleDevice device) {
        return new ScanResult(device, -40, 0, ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null);
    }

    @Test
    public void aChosenPadIsConnectedRememberedAndTheGuideMovesOn() {
        // as the protocol's Agree opens it
        GuideSelectDeviceActivity screen = screens.open(GuideSelectDeviceActivity.class,
                new Intent(app, GuideSelectDeviceActivity.class));
        assertEquals(Arrays.asList("STOPALL", "CLEARBUFFER", "SCAN"), screens.commands);
        RxBleDevice pad = pad("AA:BB:CC:DD:EE:01");
        EventBus.getDefault().post(new ScanResultEvent(seen(pad)));
        Screens.pass(100);
        RecyclerView list = screen.findViewById(R.id.guideselectdeviceactivity_layout_deviceList);
        assertEquals("Pad 01", ((TextView) list.getChildAt(0)).getText().toString());

        screens.commands.clear();
        screen.findViewById(R.id.guideselectdeviceactivity_layout_next).performClick();
        assertEquals(Arrays.asList("STOPCONNECT", "STOPCONNECTSTATE", "CONNECTSTATE:AA:BB:CC:DD:EE:01",
                "CONNECT:AA:BB:CC:DD:EE:01"), screens.commands);

        // what the Bluetooth service reports once the pad is connected
        app.setBleConnection(pad);
        EventBus.getDefault().post(new ConnectionStateEvent(RxBleConnectionState.CONNECTED));
        assertEquals("AABBCCDDEE01", PreferenceUtil.getString(app, "USER_ID", ""));
        assertEquals("AA:BB:CC:DD:EE:01", PreferenceUtil.getString(app, "DEVICE_MAC", ""));
        assertEquals("Pad 01", PreferenceUtil.getString(app, "DEVICE_NAME", ""));
        Intent next = screens.next();
        assertEquals(GuideCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("REGUIDE", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRememberedPadIsConnectedWhenSeenAgain() {
        PreferenceUtil.putString(app, "DEVICE_MAC", "AA:BB:CC:DD:EE:02");
        screens.open(GuideSelectDeviceActivity.class, new Intent(app, GuideSelectDeviceActivity.class));
        EventBus.getDefault().post(new ScanResultEvent(seen(pad("AA:BB:CC:DD:EE:01"))));
        EventBus.getDefault().post(new ScanResultEvent(seen(pad("AA:BB:CC:DD:EE:02"))));
        Screens.pass(100);
        screens.commands.clear();
        EventBus.getDefault().post(new ScanResultEvent(seen(pad("AA:BB:CC:DD:EE:02"))));
        assertEquals(Arrays.asList("STOPCONNECT", "STOPCONNECTSTATE", "CONNECTSTATE:AA:BB:CC:DD:EE:02",
                "CONNECT:AA:BB:CC:DD:EE:02"), screens.commands);
    }

    @Test
    public void skipOpensTheMainScreenOnTheFirstRunAndTheScanIconTheCodeScanner() {
        GuideSelectDeviceActivity screen = screens.open(GuideSelectDeviceActivity.class,
                new Intent(app, GuideSelectDeviceActivity.class));
        screen.findViewById(R.id.guideselectdeviceactivity_layout_scan).performClick();
        assertEquals(GuideScanCodeActivity.class.getName(), screens.next().getComponent().getClassName());
        screen.findViewById(R.id.guideselectdeviceactivity_layout_jump).performClick();
        assertEquals(MainActivity.class.getName(), screens.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
