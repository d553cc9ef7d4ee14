package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.CRC32;

/**
 * Stand-in for the handwriting pad, a Bluetooth LE device that is not rebuilt here: it plays the
 * pad's side over Robolectric's Bluetooth shadows so that RxAndroidBle and the app's
 * BluetoothService run for real. It advertises its name with the pad's service UUID, accepts a
 * connection to its GATT service, reads the AI+ command lines the app writes on fff5 and
 * answers on fff4 with the reply lines the app parses, sends bulk bytes (stored pages, its log)
 * on fff1, sends live points and the page-flip key in real-time mode, and can drop the link or
 * switch the phone's Bluetooth off and on. A stored page is in the app's binary layout
 * (util.PointParser): 6-byte records x, y, p, unsigned 16-bit little-endian, each stroke's points
 * followed by a pen-up record (p = 0). A pad whose firmware is old (126..1209) waits for the
 * update after the sync, as a YMODEM receiver on fff2 (host.YmodemReceiver): 'C' on fff4 about
 * once a second, then its replies, and OTA=OK once the file is whole.
 */
public class Pad {
    private static final UUID SERVICE = uuid("fff0");
    private static final UUID BULK = uuid("fff1");
    private static final UUID FIRMWARE = uuid("fff2");
    private static final UUID REPLY = uuid("fff4");
    private static final UUID COMMAND = uuid("fff5");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Payload of one notification at the default MTU of 23. */
    private static final int CHUNK = 20;
    /** One notification per connection event, 7.5 ms apart at the shortest BLE interval. */
    private static final long INTERVAL_MICROS = 7500;

    private final String mac;
    private final BluetoothDevice device;
    /** The pad's own side runs here, one thing after another, as on the device. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "pad");
        thread.setDaemon(true);
        return thread;
    });

    private String name;
    private int version = 1210;
    private int power = 80;
    private volatile boolean online;
    private String clock;
    private final List<String> pageDates = new ArrayList<>();
    private final List<byte[]> pages = new ArrayList<>();
    private boolean pageSent;
    private int corruptNext;
    private int shortenNext;
    /** The firmware receiver while the pad waits for or takes an update, else null. */
    private YmodemReceiver update;
    private boolean failUpdate;
    private byte[] firmware;
    private boolean refuseNames;
    private boolean refuseConnections;
    /** Command lines as they arrived: the pad's log, sent on AI+GETLOG. */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final StringBuilder input = new StringBuilder();

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic bulk;
    private BluetoothGattCharacteristic reply;
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();

    public Pad(String name, String mac) {
        this.name = name;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * Advertises the current name and the service UUID: new scans find it, running scans get it
     * now.
     */
    public synchronized Pad advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return this;
        }
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put((byte) (1 + label.length)).put((byte) 0x09).put(label);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadow.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    /** Stores a page written offline: strokes of {x, y, p} points. */
    public synchronized void addPage(List<List<int[]>> strokes) {
        pageDates.add(clock != null ? clock : new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
        pages.add(encode(strokes));
    }

    /** A negative percent: the pad cannot read its battery and answers POWER=ERR. */
    public synchronized void setPower(int percent) {
        power = percent;
    }

    public synchronized void setVersion(int version) {
        this.version = version;
    }

    public synchronized void refuseNames(boolean refuse) {
        refuseNames = refuse;
    }

    public synchronized void refuseConnections(boolean refuse) {
        refuseConnections = refuse;
    }

    /** The next page sent has one byte changed (same size, another CRC); each call one more page. */
    public synchronized void corruptNextPage() {
        corruptNext++;
    }

    /**
     * The next page sent lacks its last record (the size announced stays); each call one more
     * page, sent before the corrupted ones.
     */
    public synchronized void shortenNextPage() {
        shortenNext++;
    }

    /** The next update fails: the pad cancels it at the first data block and replies OTA=ERR. */
    public synchronized void failUpdate() {
        failUpdate = true;
    }

    /** The firmware file of the last update received whole, null before. */
    public synchronized byte[] firmware() {
        return firmware;
    }

    /** Command lines the pad has received, oldest first. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** True while the app listens on both notify characteristics. */
    public boolean isNotifying() {
        return gatt != null && subscribed.contains(REPLY) && subscribed.contains(BULK);
    }

    /** In real-time mode: one stroke as point lines in hex, then pen up at its last point. */
    public synchronized void sendStroke(List<int[]> points) {
        if (!online) {
            throw new IllegalStateException("the pad sends live points only in real-time mode");
        }
        List<String> lines = new ArrayList<>();
        for (int[] point : points) {
            lines.add(pointLine(point[0], point[1], point[2]));
        }
        int[] last = points.get(points.size() - 1);
        lines.add(pointLine(last[0], last[1], 0));
        radio.execute(() -> send(lines.toArray(new String[0])));
    }

    /** The page-flip key. */
    public void flip() {
        radio.execute(() -> send("AI+FLIP"));
    }

    public void pageNotify() {
        radio.execute(() -> send("AI+PAGE_NOTIFY"));
    }

    /** The pad drops the link. */
    public void drop() {
        radio.execute(this::disconnect);
    }

    /** The phone's Bluetooth goes off, dropping the link, as the system reports it. */
    public void bluetoothOff() throws Exception {
        broadcast(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_ON);
        radio.submit(this::disconnect).get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        broadcast(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF);
    }

    public void bluetoothOn() {
        broadcast(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broadcast(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON);
    }

    public void close() {
        radio.shutdownNow();
    }

    /**
     * The app's binary page layout: per point x, y, p as unsigned 16-bit little-endian, each
     * stroke closed by a pen-up record at its last point.
     */
    static byte[] encode(List<List<int[]>> strokes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (List<int[]> stroke : strokes) {
            for (int[] point : stroke) {
                record(out, point[0], point[1], point[2]);
            }
            int[] last = stroke.get(stroke.size() - 1);
            record(out, last[0], last[1], 0);
        }
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }
    }

    private static String pointLine(int x, int y, int p) {
        return String.format("AI+%03X,%03X,%03X", x, y, p);
    }

    /** Called inside connectGatt: sets up the pad's GATT service, then accepts or refuses. */
    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = shadow.getGattCallback();
        synchronized (this) {
            if (refuseConnections) {
                radio.schedule(() -> callback.onConnectionStateChange(newGatt, 133,
                        BluetoothProfile.STATE_DISCONNECTED), 20, TimeUnit.MILLISECONDS);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            bulk = characteristic(service, BULK, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(service, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_WRITE);
            reply = characteristic(service, REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(bulk);
            shadow.allowCharacteristicNotification(reply);
            shadow.setGattCallback(new Link(callback));
            app = callback;
            gatt = newGatt;
            subscribed.clear();
            input.setLength(0);
        }
        radio.schedule(() -> shadow.notifyConnection(mac), 20, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            shadowOf(current).notifyDisconnection(mac);
        }
    }

    /** Command bytes as written on fff5, in chunks; a command ends with CR LF. */
    private synchronized void receive(byte[] bytes) {
        input.append(new String(bytes, StandardCharsets.US_ASCII));
        int end;
        while ((end = input.indexOf("\r\n")) >= 0) {
            String line = input.substring(0, end);
            input.delete(0, end + 2);
            received.add(line);
            answer(line);
        }
    }

    private void answer(String command) {
        if (command.equals("AI+VER")) {
            send("VER=" + version);
        } else if (command.equals("AI+TPPARAMS")) {
            send("TPPARAMS=1080,1510,1024");
        } else if (command.equals("AI+PRODID")) {
            send("PRODID=1");
        } else if (command.equals("AI+POWER")) {
            send(power < 0 ? "POWER=ERR" : "POWER=" + power);
        } else if (command.equals("AI+MODE=1")) {
            online = true;
            send("MODE+OL=OK");
        } else if (command.equals("AI+MODE=0")) {
            online = false;
            send("MODE+OFF=OK");
        } else if (command.startsWith("AI+NAME=")) {
            String newName = command.substring("AI+NAME=".length());
            if (refuseNames || newName.isEmpty()) {
                send("NAME=ERR");
            } else {
                name = newName;
                shadowOf(device).setName(newName);
                send("NAME=OK");
            }
        } else if (command.startsWith("AI+RTC=")) {
            clock = command.substring("AI+RTC=".length());
        } else if (command.startsWith("AI+LOGLEVEL=")) {
            String level = command.substring("AI+LOGLEVEL=".length());
            if (level.matches("[0-3]")) {
                send("LOGLEVEL=OK");
            } else {
                send("LOGLEVEL=ERR");
            }
        } else if (command.equals("AI+BLEVER")) {
            send("BLEVER=1.0.0");
        } else if (command.equals("AI+GETLOG")) {
            send("AI+LOG_BEGIN");
            notify(bulk, (String.join("\r\n", received) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            send("AI+LOG_END");
        } else if (command.equals("AI+BLEOTA")) {
            send("BLEOTA=OK");
        } else if (command.equals("AI+PAGE")) {
            send("PAGE=" + pages.size());
            if (pages.isEmpty() && version > 125 && version < 1210 && update == null) {
                awaitUpdate(new YmodemReceiver(), 60);
            }
        } else if (command.equals("AI+DATAINFO") && !pages.isEmpty()) {
            CRC32 crc = new CRC32();
            crc.update(pages.get(0));
            send("AI+PAGE_DATE=" + pageDates.get(0),
                    "AI+PAGE_SIZE=" + Integer.toHexString(pages.get(0).length).toUpperCase(),
                    "AI+PAGE_CRC=" + Long.toHexString(crc.getValue()).toUpperCase());
        } else if (command.equals("AI+GETPAGE") && !pages.isEmpty()) {
            byte[] page = pages.get(0).clone();
            if (shortenNext > 0 && page.length >= 6) {
                page = Arrays.copyOf(page, page.length - 6);
                shortenNext--;
            } else if (corruptNext > 0 && page.length > 0) {
                page[page.length / 2] ^= 0x5A;
                corruptNext--;
            }
            send("AI+DATA_BEGIN");
            notify(bulk, page);
            send("AI+DATA_END");
            pageSent = true;
        } else if (command.equals("AI+CHECK=0") && pageSent) {
            pages.remove(0);
            pageDates.remove(0);
            pageSent = false;
        } else if (command.equals("AI+CHECK=1")) {
            pageSent = false;
        }
    }

    /** As a YMODEM receiver waits: 'C' about once a second until block 0 comes, for a minute. */
    private void awaitUpdate(YmodemReceiver receiver, int times) {
        update = receiver;
        radio.schedule(() -> {
            synchronized (this) {
                if (update == receiver && receiver.getFileName() == null) {
                    if (times > 0) {
                        notify(reply, receiver.start());
                        awaitUpdate(receiver, times - 1);
                    } else {
                        update = null;
                    }
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** Firmware bytes as written on fff2, in chunks. */
    private synchronized void receiveFirmware(byte[] bytes) {
        if (update == null) {
            return;
        }
        byte[] answer = update.feed(bytes);
        if (failUpdate && update.getFileBytes().length > 0) {
            // its flash write fails: it cancels the transfer, the file not whole
            failUpdate = false;
            update = null;
            notify(reply, new byte[]{0x18, 0x18});
            send("OTA=ERR");
        } else if (answer.length > 0) {
            notify(reply, answer);
            if (update.isComplete()) {
                firmware = update.getFileBytes();
                update = null;
                send("OTA=OK");
            }
        }
    }

    private void send(String... lines) {
        for (String line : lines) {
            notify(reply, (line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Notifies in MTU-sized chunks paced like the radio, only while the app listens on the
     * characteristic.
     */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        BluetoothGatt current = gatt;
        if (current == null || !subscribed.contains(characteristic.getUuid())) {
            return;
        }
        for (int i = 0; i < bytes.length; i += CHUNK) {
            LockSupport.parkNanos(INTERVAL_MICROS * 1000);
            characteristic.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)));
            app.onCharacteristicChanged(current, characteristic);
        }
    }

    private void broadcast(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    private static UUID uuid(String id) {
        return UUID.fromString("2f2d" + id + "-2e85-649d-3545-3586428f5da3");
    }

    /**
     * The app's GATT callback as the pad sees the link: each write and each notification switch
     * reaches the pad, then the app.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                subscribed.clear();
                online = false;
                update = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // A plain write longer than the default MTU allows never reaches the pad.
            if (COMMAND.equals(characteristic.getUuid()) && characteristic.getValue().length <= CHUNK) {
                byte[] bytes = characteristic.getValue().clone();
                radio.execute(() -> receive(bytes));
            } else if (FIRMWARE.equals(characteristic.getUuid())) {
                byte[] bytes = characteristic.getValue().clone();
                radio.execute(() -> receiveFirmware(bytes));
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                    subscribed.remove(uuid);
                } else {
                    subscribed.add(uuid);
                }
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }
    }
}
