/*
 * Runs EinkClient's Bluetooth jobs against host.Pad under Robolectric. setUp grants location
 * permissions, turns Bluetooth on, makes the pad advertise, takes the application's EinkClient,
 * and calls Init in offline mode with callbacks that collect scan results, connection state
 * strings and user messages into lists. onPoint collects live points from the event bus. Tests
 * wait with Screens.idleUntil, connect by MAC through connect, then drive the pad (strokes, stored
 * pages, power, names) and check what the client reports or stores. tearDown takes the test and
 * the client off the event bus before stopping services and closing the pad.
 */
package com.alvenia.einksdk.EinkClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.einksdk.Bluetooth.EventBTPoint;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.DBdata.PointBean;
import com.polidea.rxandroidble.RxBleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Pad;
import host.Services;

/**
 * EinkClient's Bluetooth jobs as the older screens call them, against the stand-in pad.
 */
@RunWith(RobolectricTestRunner.class)
public class EinkClientPadTest {
    private static final String MAC = "C0:4D:00:00:00:02";
    private Pad pad;
    private EinkClient client;
    private EinkPaintView view;
    /**
     * These lists are copy-on-write because callbacks may add to them from other threads while the
     * test thread streams over them.
     */
    private final List<RxBleDevice> found = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<EventUserMessage> messages = new CopyOnWriteArrayList<>();
    private final List<String> points = new CopyOnWriteArrayList<>();

    private final EinkClient.EinkClienteCallbacks callbacks = new EinkClient.EinkClienteCallbacks() {
        public void BluetootScanResult(RxBleDevice device) {
            found.add(device);
        }

        public void EventBTConnectState(String description) {
            states.add(description);
        }

        public void UserMessage(EventUserMessage message) {
            messages.add(message);
        }
    };

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        pad = new Pad("Pad Two", MAC).advertise();
        // The client belongs to the application rather than to the test, so its state outlives
        // each test.
        client = ((MyApplication) RuntimeEnvironment.getApplication()).getEinkClient();
        view = new EinkPaintView(RuntimeEnvironment.getApplication());
        client.Init(callbacks, view, EinkClient.OFFLINEMOD);
        shadowOf(Looper.getMainLooper()).idle();     // the binds connect
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The client stays subscribed after Init, so it is taken off the bus here along with the
        // test.
        EventBus.getDefault().unregister(client);
        Services.stopAll();
        pad.close();
    }

    @Subscribe
    public void onPoint(EventBTPoint point) {
        points.add(point.getPointString());
    }

    /**
     * Lets real time pass while idleUntil keeps running main-thread work.
     */
    private void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    private EventUserMessage message(int id) {
        // Waits until a message with this id arrives, then returns the last one with that id; an
        // earlier message with the same id is not picked when a later one exists.
        idleUntil(() -> messages.stream().anyMatch(m -> m.getId() == id));
        return messages.stream().filter(m -> m.getId() == id).reduce((a, b) -> b).get();
    }

    /** By MAC, as the settings screen's device choice does; then the screen's Init. */
    private void connect(int mode) {
        // Init with the requested mode is called only once the link is up and the pad is
        // notifying.
        client.StartConnectDevice(MAC);
        idleUntil(() -> states.contains("RxBleConnectionState{CONNECTED}") && pad.isNotifying());
        pause(200);
        client.Init(callbacks, view, mode);
    }

    /**
     * n points spaced 20 apart in x, starting at 100, with pressure 300 + i; for example, row(200,
     * 3) gives (100,200,300), (120,200,301), (140,200,302).
     */
    private static List<int[]> row(int y, int n) {
        List<int[]> stroke = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            stroke.add(new int[]{100 + 20 * i, y, 300 + i});
        }
        return stroke;
    }

    /** The page's points as "line:x,y,p". */
    private static List<String> text(List<PointBean> points) {
        List<String> out = new ArrayList<>();
        for (PointBean p : points) {
            out.add(p.getLineId() + ":" + p.getX() + "," + p.getY() + "," + p.getP());
        }
        return out;
    }

    /** What a stroke of row(y, n) becomes: its points, then pen-up at the last one. */
    private static List<String> stored(int line, int y, int n) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(line + ":" + (100 + 20 * i) + "," + y + "," + (300 + i));
        }
        out.add(line + ":" + (100 + 20 * (n - 1)) + "," + y + ",0");
        return out;
    }

    @Test
    public void strokesWrittenLiveAreSavedAndReadBack() {
        connect(EinkClient.ONLINEMOD);
        assertEquals(EinkClient.ONLINEMOD, client.GetCurrMod());
        // Waits for message 33 before the pad sends any strokes.
        message(33);
        pad.sendStroke(row(200, 6));
        pad.sendStroke(row(600, 6));
        // 14 is 2 × (6 + 1): each stroke's six points plus one more, matching the pen-up that
        // stored expects per stroke.
        idleUntil(() -> points.size() == 14);
        pause(100);
        client.SaveOnLineDataOnePage();

        List<PageBean> pages = client.GetAllPageInfo();
        assertEquals(1, pages.size());
        List<String> expected = stored(0, 200, 6);
        expected.addAll(stored(1, 600, 6));
        assertEquals(expected, text(client.GetPagePoinDate(pages.get(0).getId())));
    }

    @Test
    public void pagesWrittenOfflineAreSyncedInOfflineMode() {
        // The pages are put on the pad before it connects, so they are waiting there to be synced.
        pad.addPage(Arrays.asList(row(300, 20), row(700, 20)));
        pad.addPage(Arrays.asList(row(900, 20), row(1000, 20)));
        connect(EinkClient.OFFLINEMOD);
        message(32);
        // Message 23 is the point at which the test treats the sync as over; the client must then
        // no longer report a sync in progress.
        idleUntil(() -> messages.stream().anyMatch(m -> m.getId() == 23));
        assertFalse(client.IsSyncOffLineData());
        // each page fetched once, its whole size passing the check
        assertEquals(2, pad.received().stream().filter("AI+GETPAGE"::equals).count());
        assertEquals(2, pad.received().stream().filter("AI+CHECK=0"::equals).count());

        List<PageBean> pages = client.GetAllPageInfo();
        assertEquals(2, pages.size());
        List<String> second = stored(0, 900, 20);
        second.addAll(stored(1, 1000, 20));
        // Pages come back with the last one added first, so pages.get(0) is the second page put on
        // the pad.
        assertEquals(second, text(client.GetPagePoinDate(pages.get(0).getId())));
        List<String> first = stored(0, 300, 20);
        first.addAll(stored(1, 700, 20));
        assertEquals(first, text(client.GetPagePoinDate(pages.get(1).getId())));
    }

    @Test
    public void scanFindsThePadAndConnectsToTheDeviceFound() {
        client.StartScanBluetooth();
        idleUntil(() -> !found.isEmpty());
        client.StopScanElueTooth();
        assertEquals(MAC, found.get(0).getMacAddress());
        // This time the connection is made with the scanned RxBleDevice, not the MAC.
        client.StartConnectDevice(found.get(0));
        idleUntil(() -> states.contains("RxBleConnectionState{CONNECTED}"));
        // The state string can arrive before the client counts itself connected, so both are
        // waited for.
        idleUntil(client::IsBluetoothConnected);
        assertEquals("Pad Two", client.GetBluetoothName());
        assertEquals(MAC, client.GetBluetoothDevice().getMacAddress());
    }

    @Test
    public void aScanThatFailedWithBluetoothOffRunsOnceItIsOn() {
        // The first scan runs with Bluetooth off; after Bluetooth is turned on, a second call must
        // still find the pad.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        client.StartScanBluetooth();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        client.StartScanBluetooth();
        idleUntil(() -> !found.isEmpty());
        client.StopScanElueTooth();
    }

    @Test
    public void disconnectEndsTheLink() {
        connect(EinkClient.OFFLINEMOD);
        assertTrue(client.IsBluetoothConnected());
        client.StopConnectDevice();
        idleUntil(() -> states.contains("RxBleConnectionState{DISCONNECTED}"));
        assertFalse(client.IsBluetoothConnected());
    }

    @Test
    public void renameAsksThePadAndReportsIt() {
        connect(EinkClient.OFFLINEMOD);
        client.ReNameBlutthootDevice("Desk");
        message(EventUserMessage.BlUETOOTH_RENAME_SUCCESS);
        assertEquals("Desk", client.GetBluetoothDevice().getName());
        // a name the pad refuses is not reported as set
        pad.refuseNames(true);
        client.ReNameBlutthootDevice("Shelf");
        assertFalse(message(EventUserMessage.BlUETOOTH_RENAME_ERR).getMessage()
                .startsWith(EventUserMessage.BlUETOOTH_RENAME_SUCCESS_STR));
    }

    @Test
    public void powerAndVersionComeBackAsMessages() {
        // Set before connecting, so the pad's reply is "POWER=64" after the message's prefix.
        pad.setPower(64);
        connect(EinkClient.OFFLINEMOD);
        client.GetHandWritingPower();
        assertEquals(EventUserMessage.POWER_STATUS_STR + "POWER=64", message(EventUserMessage.POWER_STATUS).getMessage());
        client.GetHandWritingVersion();
        // No version was set on this pad, and the expected reply is VER=1210.
        assertEquals(EventUserMessage.HAND_WRITINT_VERSION_STR + "VER=1210",
                message(EventUserMessage.HAND_WRITINT_VERSION).getMessage());
    }

    @Test
    public void aFirmwareFileThatCantBeReadLeavesTheClientAnswering() {
        connect(EinkClient.OFFLINEMOD);
        // The source doesn't exist; the power request after it must still get an answer, here
        // POWER=80 since no power was set on this pad.
        client.StartHandWritingUpdate("file:///no/such/fw.bin##fw.bin");
        client.GetHandWritingPower();
        assertEquals(EventUserMessage.POWER_STATUS_STR + "POWER=80", message(EventUserMessage.POWER_STATUS).getMessage());
    }

    @Test
    public void onlyOneStackHoldsThePad() {
        // the current version's service connects first, as its main screen does
        RxBleDevice device = DigitizerApplication.getInstance().getBleClient().getBleDevice(MAC);
        // The event for the connection state goes first, then the one that connects, both carrying
        // the same device.
        for (BluetoothAction action : new BluetoothAction[]{BluetoothAction.CONNECTSTATE, BluetoothAction.CONNECT}) {
            BleWriteEvent event = new BleWriteEvent(action);
            event.setDevice(device);
            EventBus.getDefault().post(event);
        }
        idleUntil(pad::isNotifying);
        client.StartConnectDevice(MAC);
        pause(300);
        // The older client's connect must not open a second GATT on the device the newer stack
        // already holds.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().size());
        client.GetHandWritingPower();
        // With the pad held by the other stack, the client answers with a request to connect.
        message(EventUserMessage.BlUETOOTH_NEEDCONNECT);

        // once it lets go, the older one connects
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPCONNECT));
        // Waits until the newer stack reports no connected device.
        idleUntil(() -> DigitizerApplication.getInstance().getConnectedDevice() == null);
        // Emptied so that connect waits for a new CONNECTED state, not one recorded earlier.
        states.clear();
        connect(EinkClient.OFFLINEMOD);
        client.GetHandWritingPower();
        message(EventUserMessage.POWER_STATUS);
    }

    @Test
    public void commandsWithoutAPadAskForAConnection() {
        // No connect was made in this test, so the request is answered with a request to connect.
        client.GetHandWritingPower();
        message(EventUserMessage.BlUETOOTH_NEEDCONNECT);
    }
}
