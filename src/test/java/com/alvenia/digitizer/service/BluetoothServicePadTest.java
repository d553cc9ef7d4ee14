/*
 * Drives BluetoothService only through EventBus, as the screens do: BleWriteEvents go in, and
 * ScanResultEvent, ConnectionStateEvent and BleResponseEvent come back. Every incoming event lands
 * in one queue. await drains that queue while idling the main looper and returns the first event
 * of the asked type that matches. Most tests first connect, which posts CONNECTSTATE then CONNECT,
 * waits for CONNECTED and for the pad's notifications, and pauses 200 ms. Only then do they write
 * CR LF terminated commands and read the reply lines. The Pad object records what it was sent and
 * can store pages, stream strokes, drop the link or refuse connections.
 */
package com.alvenia.digitizer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.alvenia.digitizer.ui.Screens.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.event.ScanResultEvent;
import com.alvenia.digitizer.util.PointParser;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleScanException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import host.Pad;
import host.Services;

/**
 * BluetoothService as the screens drive it, with RxAndroidBle over Robolectric's Bluetooth
 * shadows and the stand-in pad on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServicePadTest {
    /**
     * This address is used both for the Pad's advertisement and for every getBleDevice lookup, so
     * the two must stay equal.
     */
    private static final String MAC = "C0:4D:00:00:00:01";
    /**
     * The subscribers fill this queue from EventBus and await empties it. An event that await
     * skips is gone for good.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private Pad pad;

    @Before
    public void setUp() {
        // Grants the location permissions that a BLE scan checks for before it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The adapter starts enabled; scanWithBluetoothOffPostsTheError switches it off through
        // the Pad.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Services.startRequested();
        EventBus.getDefault().register(this);
        // The scan test checks this exact name and address against the result.
        pad = new Pad("Pad One", MAC).advertise();
    }

    @After
    public void tearDown() {
        // Unregisters before the services stop, so events posted during shutdown stay out of the
        // queue.
        EventBus.getDefault().unregister(this);
        Services.stopAll();
        pad.close();
    }

    /**
     * All three subscribers feed the same queue, so await must filter by type and skip whatever
     * else arrives first.
     */
    @Subscribe
    public void onScan(ScanResultEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onState(ConnectionStateEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onLine(BleResponseEvent event) {
        events.add(event);
    }

    @Test
    public void scanPostsTheAdvertisedPad() {
        post(new BleWriteEvent(BluetoothAction.SCAN));
        // Takes the first scan result, whatever it is. This works because the Pad is the only
        // device advertising.
        ScanResultEvent event = await(ScanResultEvent.class, e -> true);
        assertNull(event.getError());
        assertEquals(MAC, event.getScanResult().getBleDevice().getMacAddress());
        assertEquals("Pad One", event.getScanResult().getBleDevice().getName());
    }

    @Test
    public void connectHoldsTheConnectedDevice() {
        RxBleDevice device = connect();
        assertSame(device, DigitizerApplication.getInstance().getConnectedDevice());
        assertEquals(RxBleConnectionState.CONNECTED, device.getConnectionState());
    }

    @Test
    public void writtenCommandIsAnsweredWithItsLine() {
        connect();
        // Commands end in CR LF, but the response lines come back without it.
        write("AI+VER\r\n");
        assertEquals("VER=1210", line("VER=").getResponse());
    }

    /**
     * The 25-byte command is longer than the 20 bytes a BLE write carries at the default MTU. The
     * asserts check that the Pad puts it back together as one command and applies the new name.
     */
    @Test
    public void commandLongerThanOneWriteArrivesWhole() {
        RxBleDevice device = connect();
        write("AI+NAME=Living room pad\r\n");
        assertEquals("NAME=OK", line("NAME=").getResponse());
        assertEquals("AI+NAME=Living room pad", pad.received().get(pad.received().size() - 1));
        assertEquals("Living room pad", device.getName());
    }

    @Test
    public void storedPageComesWithDataEndInTheAnnouncedSizeAndCrc() {
        // There are two strokes here, one of two points and one of a single red point, and the
        // parsed data holds five points. Each stroke is therefore followed by a pen-up record, at
        // indexes 2 and 4.
        pad.addPage(Arrays.asList(
                Arrays.asList(new int[]{100, 200, 300}, new int[]{110, 210, 320}),
                Collections.singletonList(new int[]{1000, 1500, 0x8000 | 512})));
        connect();
        write("AI+PAGE\r\n");
        assertEquals("PAGE=1", line("PAGE=").getResponse());
        write("AI+DATAINFO\r\n");
        // substring(13) skips the 13 characters of "AI+PAGE_SIZE=", and the rest is read as hex.
        long size = Long.parseLong(line("AI+PAGE_SIZE=").getResponse().substring(13), 16);
        // substring(12) skips "AI+PAGE_CRC=". The rest is compared below with the upper-case hex
        // of a CRC-32 taken over the received bytes.
        String crc = line("AI+PAGE_CRC=").getResponse().substring(12);
        write("AI+GETPAGE\r\n");
        // The page bytes come with the AI+DATA_END line, not as a response string.
        byte[] data = line("AI+DATA_END").getData();

        assertEquals(size, data.length);
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        assertEquals(crc, Long.toHexString(crc32.getValue()).toUpperCase());
        List<PointBean> points = PointParser.parse(data);
        assertEquals(5, points.size());
        assertEquals(110, points.get(1).getX());
        assertEquals(0, points.get(2).getRealP());
        assertEquals(1500, points.get(3).getY());
        // The red flag in bit 15 is removed, so the real pressure of 0x8000 | 512 is 512.
        assertEquals(512, points.get(3).getRealP());

        // After AI+CHECK=0 the Pad reports no stored pages.
        write("AI+CHECK=0\r\n");
        write("AI+PAGE\r\n");
        assertEquals("PAGE=0", line("PAGE=").getResponse());
    }

    @Test
    public void stopNotifyWhileConnectedEndsTheRepliesForGood() {
        connect();
        post(new BleWriteEvent(BluetoothAction.STOPNOTIFY));
        // Notifications must be off on the Pad's side before the command is written; otherwise the
        // reply could still arrive.
        idleUntil(() -> !pad.isNotifying());
        write("AI+VER\r\n");
        // Waiting until the Pad has the command means any reply would already have been sent. The
        // 500 ms that follow give it time to show up as an event.
        idleUntil(() -> pad.received().contains("AI+VER"));
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() >= end);
        assertFalse(pad.isNotifying());
        assertFalse(events.stream().anyMatch(e -> e instanceof BleResponseEvent));
    }

    @Test
    public void liveStrokeArrivesAsPointLinesInOrder() {
        connect();
        write("AI+MODE=1\r\n");
        // AI+MODE=1 switches to live mode, which is acknowledged as MODE+OL=OK.
        assertEquals("MODE+OL=OK", line("MODE+").getResponse());
        pad.sendStroke(Arrays.asList(new int[]{500, 750, 512}, new int[]{520, 760, 530}));
        // Live points arrive as "AI+" lines; that prefix is removed before PointBean.obtain parses
        // them. The third line is the pen-up, at the last point's position with pressure 0.
        PointBean first = PointBean.obtain(line("AI+").getResponse().replace("AI+", ""));
        PointBean second = PointBean.obtain(line("AI+").getResponse().replace("AI+", ""));
        PointBean up = PointBean.obtain(line("AI+").getResponse().replace("AI+", ""));
        assertEquals(500, first.getX());
        assertEquals(760, second.getY());
        assertEquals(530, second.getRealP());
        assertEquals(520, up.getX());
        assertEquals(0, up.getRealP());
    }

    @Test
    public void padDroppingTheLinkGivesDisconnected() {
        connect();
        pad.drop();
        ConnectionStateEvent event = await(ConnectionStateEvent.class,
                e -> e.getState() == RxBleConnectionState.DISCONNECTED);
        // A drop by the Pad counts as an ordinary disconnect, not an error.
        assertFalse(event.isError());
        // The connected device is cleared after the event is posted, so this has to be polled
        // rather than checked once.
        idleUntil(() -> DigitizerApplication.getInstance().getConnectedDevice() == null);
    }

    @Test
    public void scanWithBluetoothOffPostsTheError() throws Exception {
        pad.bluetoothOff();
        post(new BleWriteEvent(BluetoothAction.SCAN));
        ScanResultEvent event = await(ScanResultEvent.class, e -> true);
        // On failure, only the error is set and the scan result stays null.
        assertNull(event.getScanResult());
        assertTrue(event.getError() instanceof BleScanException);
        assertEquals(BleScanException.BLUETOOTH_DISABLED, ((BleScanException) event.getError()).getReason());
    }

    @Test
    public void refusedConnectionEndsDisconnectedAndALaterOneSucceeds() {
        pad.refuseConnections(true);
        requestConnection(DigitizerApplication.getInstance().getBleClient().getBleDevice(MAC));
        // Either end state is accepted here, so a wrong outcome fails on the assert below rather
        // than as a timeout.
        ConnectionStateEvent event = await(ConnectionStateEvent.class,
                e -> e.getState() == RxBleConnectionState.CONNECTED
                        || e.getState() == RxBleConnectionState.DISCONNECTED);
        assertEquals(RxBleConnectionState.DISCONNECTED, event.getState());
        assertNull(DigitizerApplication.getInstance().getConnectedDevice());

        pad.refuseConnections(false);
        // A refused attempt leaves nothing behind that stops the next connection.
        assertNotNull(connect());
    }

    /** As MainActivity does on a scan hit: observe the link, then connect. */
    private RxBleDevice connect() {
        RxBleDevice device = DigitizerApplication.getInstance().getBleClient().getBleDevice(MAC);
        requestConnection(device);
        await(ConnectionStateEvent.class, e -> e.getState() == RxBleConnectionState.CONNECTED);
        // Notifications being on at the Pad means the service has set up its notification
        // subscription.
        idleUntil(pad::isNotifying);
        // As MainActivity, the first command goes 200 ms after CONNECTED: the service's listeners
        // subscribe on their own threads after the pad has seen notifications switched on.
        long ready = System.currentTimeMillis() + 200;
        idleUntil(() -> System.currentTimeMillis() >= ready);
        return device;
    }

    /**
     * CONNECTSTATE is posted first so the state is already being observed when CONNECT brings the
     * link up; otherwise CONNECTED could come and go unseen.
     */
    private void requestConnection(RxBleDevice device) {
        BleWriteEvent state = new BleWriteEvent(BluetoothAction.CONNECTSTATE);
        state.setDevice(device);
        post(state);
        BleWriteEvent connect = new BleWriteEvent(BluetoothAction.CONNECT);
        connect.setDevice(device);
        post(connect);
    }

    private void write(String command) {
        BleWriteEvent event = new BleWriteEvent(BluetoothAction.WRITE);
        // getBytes uses the default charset, which is enough here because every command is ASCII.
        event.setData(command.getBytes());
        post(event);
    }

    private void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Lines that do not start with the prefix are thrown away. Calls must therefore ask for
     * replies in the order they arrive.
     */
    private BleResponseEvent line(String prefix) {
        return await(BleResponseEvent.class, e -> e.getResponse().startsWith(prefix));
    }

    /** The next event of the type that matches; other events before it are passed over. */
    private <T> T await(Class<T> type, Predicate<T> match) {
        // Waits at most five seconds; this test class has no other timeout.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper lets work queued on the main thread run while this thread
            // waits.
            shadowOf(Looper.getMainLooper()).idle();
            Object event;
            try {
                // The short poll keeps the loop going back to idle the looper and to check the
                // deadline.
                event = events.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (type.isInstance(event) && match.test(type.cast(event))) {
                return type.cast(event);
            }
        }
        fail("no " + type.getSimpleName() + " in time");
        // This line is never reached, because fail throws; it is here only so the method compiles.
        return null;
    }

}
