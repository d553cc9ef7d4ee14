/*
 * Runs a bound Android service that drives one BLE device through RxAndroidBle. It scans,
 * connects, writes text commands, takes notifications and feeds a YModem firmware transfer.
 * Requests arrive as EventCenterMessage events on the EventBus main thread, and
 * onEventCenterMessage routes each action to a scan, connect, command-write, buffer or update
 * method. Once a connection succeeds, two notification streams start. Command replies are joined
 * into CRLF-ended lines and turned into point or user-message events, while offline packets are
 * collected into offlineData. Each Rx stream is kept in its own Subscription field, which its
 * doOnUnsubscribe resets to null so the stream can be started again, and while upgrading is set,
 * replies go to the YModem transfer instead of the line parser.
 */
package com.alvenia.einksdk.Bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.alvenia.digitizer.Base.Constant;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.einksdk.DBdata.EventDbPointData;
import com.alvenia.einksdk.YModem.YModemListener;
import com.alvenia.einksdk.YModem.YModemTransfer;
import com.alvenia.digitizer.util.ByteUtils;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.internal.RxBleLog;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BluetoothService extends Service {

    String logTag = "BluetoothService";
    /**
     * Set only when a connection succeeds and never cleared on disconnect, so getDevice and
     * getDeviceName report the last connected device.
     */
    private RxBleDevice device;
    /**
     * A non-null subscription means that stream is active. Each stream's doOnUnsubscribe resets
     * its field to null, so a later start can subscribe again. A scan or connection that fails at
     * once is unsubscribed before its field is set, so those two starts also check isUnsubscribed.
     */
    private Subscription scanSubscription = null;
    /**
     * Non-null while establishConnection is subscribed; disconnect unsubscribes it, and its
     * doOnUnsubscribe also clears connection.
     */
    private Subscription connectSubscription = null;
    /**
     * observeConnectionState returns early while this is non-null, so the connect actions
     * unsubscribe it first to let a new device be watched.
     */
    private Subscription stateSubscription = null;

    /**
     * Started once per connection from the connect success callback; a non-null value makes a
     * second subscribeNotify call do nothing.
     */
    private Subscription notifySubscription = null;
    private Subscription offlineSubscription = null;
    /**
     * Holds only the newest long write, because each writeLongData call replaces it.
     */
    private Subscription writeSubscription = null;

    /**
     * Updated only by the state observer, so isConnected reads DISCONNECTED until
     * observeConnectionState has reported CONNECTED.
     */
    private RxBleConnection.RxBleConnectionState connectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;

    private RxBleClient bleClient;
    /**
     * The live link used for writes and notification setup; it is null before a connection
     * succeeds and again after the connection subscription ends, and every method that uses it
     * checks for null first.
     */
    private RxBleConnection connection;

    /**
     * Byte count passed to ByteUtils.split when sendCommand cuts a command for the write
     * characteristic.
     */
    private final int chunkSize = 20;

    /**
     * Picks where command-channel notifications go: the YModem transfer while true,
     * EventNotifyCommand events otherwise. startFirmwareUpdate sets it and finishUpdate clears it.
     */
    private boolean upgrading = false;
    private YModemTransfer yModemTransfer;
    /**
     * Offline packets pile up here, even across reconnects, until CLEAN_BUFFER clears them.
     * GET_BUFFER posts a copy of this list. Filled on the packets' thread, read on the main one.
     */
    private List<byte[]> offlineData = Collections.synchronizedList(new LinkedList<byte[]>());

    private final IBinder binder = new LocalBinder();

    /**
     * Clients that bind receive this binder and call getService to reach the running instance
     * directly, for example to call isConnected or getDevice.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "onCreate()");

        // the app's one client: it lets one stack at a time connect to a pad
        bleClient = DigitizerApplication.getInstance().getBleClient();

        // enable logging at debug level
        RxBleClient.setLogLevel(RxBleLog.DEBUG);

        // register on eventbus
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started requests get no extra handling; the service does its work through binding and
        // EventBus events.
        Log.i(logTag, "Received start id " + startId + ": " + intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unsubscribe
        stopScan();
        // Each unsubscribe runs that stream's doOnUnsubscribe, so the subscription fields and
        // connection are null again before the service leaves EventBus.
        disconnect();
        stopObservingState();

        // deregister from eventbus
        EventBus.getDefault().unregister(this);

        Log.i(logTag, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    // start scan
    public void startScan() {

        // do nothing if already scanning (a scan that fails at once ends before it is stored)
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            return;
        }

        // Low-latency mode with ALL_MATCHES reports every advertisement, so the same device can be
        // posted many times. The mask means only the bits set in it are compared with
        // Constant.SERVER_UUID. Each hit is posted as SCAN_RERULT, which onEventCenterMessage
        // reposts on the main thread as EventBTScanReslut.
        scanSubscription = bleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(Constant.SERVER_UUID), ParcelUuid.fromString("ffffffff-ffff-ffff-ffff-000000000000"))
                        .build()
        )
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Runs on stopScan or when the scan ends, so startScan can subscribe
                        // again.
                        scanSubscription = null;
                    }
                })
                .subscribe(new Action1<ScanResult>() {
                    // on success
                    @Override
                    public void call(ScanResult scanResult) {
                        // post detected device
                        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.SCAN_RERULT, scanResult.getBleDevice()));

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }


    // attempt device connect
    public void connectDevice(final RxBleDevice device) {

        // do nothing if already connected (a refusal can end the subscription before it is stored)
        if (connectSubscription != null && !connectSubscription.isUnsubscribed()) {
            return;
        }

        // The false argument turns autoConnect off, so the library tries to connect right away
        // instead of waiting for the device to appear.
        connectSubscription = device.establishConnection(false)
                .doOnNext(new Action1<RxBleConnection>() {
                    @Override
                    public void call(RxBleConnection rxBleConnection) {

                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        connectSubscription = null;
                        // Clearing connection here makes sendCommand post BlUETOOTH_NEEDCONNECT,
                        // and makes the other write paths do nothing once the link ends.
                        connection = null;
                    }
                })
                .subscribe(new Action1<RxBleConnection>() {
                    // on success

                    @Override
                    public void call(RxBleConnection rxBleConnection) {
                        // connection must be stored before subscribeNotify and
                        // subscribeOfflineData run, because both return early while it is null.
                        connection = rxBleConnection;
                        BluetoothService.this.device = device;
                        subscribeNotify();
                        subscribeOfflineData();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }


    /**
     * Watches one device's state stream and copies each change into connectionState and a
     * CONNECT_STATE event. It returns early while an earlier watch is still stored, so callers
     * unsubscribe that watch first.
     */
    private void observeConnectionState(RxBleDevice device) {

        if (stateSubscription != null) {
            return;
        }

        stateSubscription = device.observeConnectionStateChanges()
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        stateSubscription = null;
                    }
                })
                .subscribe(new Action1<RxBleConnection.RxBleConnectionState>() {
                    // on success
                    @Override
                    public void call(RxBleConnection.RxBleConnectionState newConnectionState) {

                        // Every case body is empty and has no break, so each state from CONNECTING
                        // to DISCONNECTED falls through to default and is handled the same way.
                        switch (newConnectionState) {
                            case CONNECTING: {
                            }
                            case CONNECTED: {
                            }
                            case DISCONNECTING: {
                            }
                            case DISCONNECTED: {
                            }
                            default: {
                                connectionState = newConnectionState;
                                // The event comes back through onEventCenterMessage on the main
                                // thread and is reposted as EventBTConnectState carrying the
                                // state's toString() text.
                                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.CONNECT_STATE, newConnectionState));
                                break;
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    // on error

                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Sends one text command. With no connection it posts a BlUETOOTH_NEEDCONNECT user message
     * instead. Otherwise the string's bytes, in the platform default charset, go to
     * ByteUtils.split with chunkSize, and each returned array is written to Constant.WRITE_UUID as
     * its own write. Callers append the CRLF ending themselves; for example, "AI+VER\r\n" is 8
     * bytes.
     */
    private void sendCommand(String notifyMessage) {
        // Null or empty commands are dropped before the connection check, so they post nothing.
        if (TextUtils.isEmpty(notifyMessage))
            return;

        if (connection == null) {
            EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.BlUETOOTH_NEEDCONNECT, EventUserMessage.BlUETOOTH_NEEDCONNECT_STR)));
        } else {
            Log.e(logTag, "onEventNotifyCommand: 准备 Write" + notifyMessage);
            //  分包,每包长度 20
            List<byte[]> bytes = ByteUtils.split(notifyMessage.getBytes(), chunkSize);

            for (byte[] data : bytes) {
                //  写入一包蓝牙数据
                connection.writeCharacteristic(UUID.fromString(Constant.WRITE_UUID), data)
                        .subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                Log.e(logTag, "onEventNotifyCommand: 完成 write： " + new String(bytes));
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.i(logTag, "onEventNotifyCommand: write error:");
                            }
                        });
            }
        }
    }

    /**
     * 订阅通知事件
     */
    private void subscribeNotify() {
        // Needs a live connection and starts only once per connection; a second call while
        // notifySubscription is set does nothing.
        if (connection == null) {
            Log.i(logTag, "NOTIFY_UUID_data:currRxBleConnection == null");
            return;
        }

        if (notifySubscription != null) {
            return;
        }

        // setupNotification emits an inner Observable once notifications are enabled. The identity
        // flatMap flattens it into single byte[] packets, delivered on the computation scheduler.
        notifySubscription = connection.setupNotification(UUID.fromString(Constant.NOTIFY_UUID))
                //订阅通知功能，设置通知的UUID
                .observeOn(Schedulers.computation())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        notifySubscription = null;
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Action1<byte[]>() {
                    //订阅功能成功以后，回调该监听
                    @Override
                    public void call(byte[] bytes) {

                        // Decided for each packet: during an update the raw bytes go to the YModem
                        // transfer, otherwise they become an EventNotifyCommand that
                        // onEventNotifyCommand joins into lines on the main thread.
                        if (upgrading)
                            feedTransferData(bytes);
                        else
                            EventBus.getDefault().post(new EventNotifyCommand(bytes));


                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.i(logTag, "NOTIFY_UUID:throwable ");
                    }
                });
    }

    /**
     *  订阅离线事件
     */
    private void subscribeOfflineData() {
        // Starts the second notification stream, on Constant.DATA_NOTIFY_UUID, under the same
        // rules as subscribeNotify: it needs a connection and subscribes once.
        if (connection == null)
            return;
        if (offlineSubscription != null) {
            return;
        }


        // Flattened like the command stream, then buffer gathers packets into one list per 300 ms
        // window. onNext therefore receives every packet of a window at once, or an empty list
        // when none arrived.
        offlineSubscription = connection.setupNotification(UUID.fromString(Constant.DATA_NOTIFY_UUID))
                //订阅通知功能，设置通知的UUID
                .observeOn(Schedulers.newThread())
                .subscribeOn(Schedulers.newThread())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        offlineSubscription = null;
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable;
                    }
                }).buffer(300, TimeUnit.MILLISECONDS).subscribe(new Subscriber<List<byte[]>>() {
                    @Override
                    public void onCompleted() {
                        Log.e(logTag, "DATA_NOTIFY_UUID: onCompleted() = ");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<byte[]> valueBytes) {
                        //订阅功能成功以后，回调该监听


                        if (valueBytes != null && valueBytes.size() != 0) {
                            Log.e(logTag, "onEventNotifyCommand: 接收到 OffLine" + valueBytes.size());

                            // Packets are appended in arrival order; a window with no packets is
                            // skipped by the size check.
                            offlineData.addAll(valueBytes);
                        }
                    }
                });


    }

    /**
     * Writes one YModem block to Constant.UPDATE_WRITE_UUID as an RxAndroidBle long write. With no
     * connection the block is dropped. Exceptions thrown while building the write are caught and
     * printed, and the write's outcome only reaches the log.
     */
    private void writeLongData(byte[] data) {
        if (connection != null) {
            try {
                writeSubscription = connection.createNewLongWriteBuilder()
                        .setCharacteristicUuid(UUID.fromString(Constant.UPDATE_WRITE_UUID))
                        .setBytes(data)
                        .build()
                        .subscribe(new Subscriber<byte[]>() {
                            @Override
                            public void onCompleted() {
                                Log.e(logTag, "onEventNotifyCommand: writeUpdate onCompleted");
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(logTag, "onEventNotifyCommand: writeUpdate onError");
                            }

                            @Override
                            public void onNext(byte[] bytes) {
                                Log.e(logTag, "onEventNotifyCommand: writeUpdate onNext");
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    //--------------------------------------------
    // EVENT BUS
    //--------------------------------------------

    private String pendingText;

    /**
     * Reply lines from the device end in CR LF; the parser splits on it, and every command sent
     * has it appended.
     */
    private static final String lineSeparator = "\r\n";

    /**
     * Joins notification text into lines and handles each one. Text before the first CRLF is cut
     * off, trimmed and matched, and the rest stays in pendingText for the next call. For example,
     * after "POWER=8" and then "0\r\nAI", the second call handles "POWER=80" and keeps "AI". It
     * runs only on the main thread, so pendingText is touched from one thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventNotifyCommand(final EventNotifyCommand command) {
        // pendingText starts as null, so the first append produces a "null" prefix, which the next
        // check removes.
        pendingText += new String(command.getBuffer());
        if (pendingText.startsWith("null"))
            pendingText = pendingText.substring("null".length());
        String currNotify;
        // Runs once per complete line; a line that matches no branch is skipped and the loop goes
        // on.
        do {
            int startOfLineSeparator = pendingText.indexOf(lineSeparator);
            // No separator means the last line is still incomplete, so the loop stops and waits
            // for more data.
            if (startOfLineSeparator == -1) {
                break;
            }

            currNotify = pendingText.substring(0, startOfLineSeparator).trim();
            pendingText = pendingText.substring(startOfLineSeparator + lineSeparator.length());

            Log.e(logTag, "onEventNotifyCommand: currNotify = " + currNotify);

            // A point line starts with "AI+" and has its first comma at index 6. Only one that is
            // exactly 14 characters long, like "AI+111,222,333", is posted as EventBTPoint; any
            // other line matching this test is dropped.
            if (currNotify.startsWith("AI+") && currNotify.indexOf(',') == "AI+000".length()) {
                // AI+111,222,333
                if (currNotify.length() == "AI+000,000,000".length())
                    EventBus.getDefault().post(new EventBTPoint(currNotify));
                continue;
            }
            // Page and data markers and AI+FLIP are recognized but ignored here.
            if (currNotify.equals("AI+PAGE_NOTIFY") || currNotify.startsWith("PAGE=") || currNotify.startsWith("AI+PAGE_SIZE=")
                    || currNotify.startsWith("AI+DATA_BEGIN") || currNotify.startsWith("AI+DATA_END") || currNotify.equals("AI+FLIP"))
                continue;
            if (currNotify.equals("NAME=OK")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.BlUETOOTH_RENAME_SUCCESS, EventUserMessage.BlUETOOTH_RENAME_SUCCESS_STR)));
                continue;
            }
            if (currNotify.startsWith("NAME=ERR")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.BlUETOOTH_RENAME_ERR, EventUserMessage.BlUETOOTH_RENAME_ERR_STR + currNotify)));
                continue;
            }
            // Each reply below maps to one user message. For rename errors, power, version and OTA
            // replies, the raw line is appended to the text, so "POWER=80" becomes
            // POWER_STATUS_STR followed by "POWER=80".
            if (currNotify.startsWith("POWER=")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.POWER_STATUS, EventUserMessage.POWER_STATUS_STR + currNotify)));
                continue;
            }
            if (currNotify.equals("AI+LOWP")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.POWER_LOW_STATUS, EventUserMessage.POWER_LOW_STATUS_STR)));
                continue;
            }
            if (currNotify.startsWith("VER=")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.HAND_WRITINT_VERSION, EventUserMessage.HAND_WRITINT_VERSION_STR + currNotify)));
                continue;
            }
            if (currNotify.equals("OTA=ERR")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.HAND_WRITINT_TRANS_DATA_FAILED, EventUserMessage.HAND_WRITINT_TRANS_DATA_FAILED_STR + currNotify)));
                continue;
            }
            if (currNotify.equals("OTA=OK")) {
                EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.HAND_WRITINT_TRANS_DATA_SUCCESS, EventUserMessage.HAND_WRITINT_TRANS_DATA_SUCCESS_STR + currNotify)));
                continue;
            }

        } while (true);
    }


    // stop observing connection state
    public void stopObservingState() {
        // Unsubscribing runs doOnUnsubscribe, which nulls stateSubscription so a later
        // observeConnectionState can start.
        if (stateSubscription != null)
            stateSubscription.unsubscribe();
    }

    // disconnect device
    public void disconnect() {
        // Ends the connection stream; connectionState changes only when the state observer reports
        // the states that follow.
        if (connectSubscription != null)
            connectSubscription.unsubscribe();
    }

    // stop scan
    public void stopScan() {
        if (scanSubscription != null)
            scanSubscription.unsubscribe();
    }

    // is device connected
    public boolean isConnected() {
        return connectionState == RxBleConnection.RxBleConnectionState.CONNECTED;
    }


    // get name of connected device
    public String getDeviceName() {
        // Needs an earlier successful connection, because device is null until then.
        return device.getName();
    }

    public RxBleDevice getDevice() {
        return device;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCenterMessage(final EventCenterMessage command) {
        // Runs on the main thread for every EventCenterMessage, including those this service posts
        // itself from Rx callbacks. That is how SCAN_RERULT, CONNECT_STATE and USER_MESSAGE get
        // reshaped here into their own event types.
        switch (command.getActionType()) {
            case USER_MESSAGE: {
                // The payload must be an EventUserMessage, or the cast throws.
                EventBus.getDefault().post((EventUserMessage) command.getObject());
                break;
            }
            // 开始扫描
            case START_SCAN: {
                startScan();
                break;
            }
            // 停止扫描
            case STOP_SCAN: {
                stopScan();
                break;
            }


            // 根据设备开始连接
            case START_CONNECT_WITH_MAC: {
                // The payload is the device's MAC address string, which the client turns into a
                // device object.
                RxBleDevice device = bleClient.getBleDevice((String) command.getObject());
                stopScan();
                // The old state watch is dropped first because observeConnectionState returns
                // early while one is stored. The new watch is set up before connectDevice, so the
                // states caused by the new connect are posted.
                stopObservingState();
                observeConnectionState(device);
                connectDevice(device);
                break;
            }
            // 开始连接
            case START_CONNECT: {
                stopScan();
                stopObservingState();
                observeConnectionState((RxBleDevice) command.getObject());
                connectDevice((RxBleDevice) command.getObject());
                break;
            }
            // 断开连接
            case STOP_CONNECT: {
                disconnect();
                break;
            }


            // 获得开始连接状态
            case CONNECT_STATE: {
                EventBus.getDefault().post(new EventBTConnectState((command.getObject().toString())));
                break;
            }
            // 扫描结果
            case SCAN_RERULT: {
                EventBus.getDefault().post(new EventBTScanReslut((RxBleDevice) command.getObject()));
                break;
            }


            // 开始获取数据
            case START_GET_BT_ONLINE_DATA:
                sendCommand("AI+MODE=1" + lineSeparator);
                break;    // 开始获取数据
            case START_GET_BT_OFFLINE_DATA:
                sendCommand("AI+MODE=0" + lineSeparator);
                break;


            case SET_BT_NOTIFY:
                // SET_BT_NOTIFY and DEVICE_RENAME put the payload's string form into the command
                // exactly as given, before the CRLF.
                sendCommand(command.getObject() + lineSeparator);
                break;    // 设置控制蓝牙通知指令


            // 获取硬件电量
            case GET_HW_POWER:
                sendCommand("AI+POWER" + lineSeparator);
                break;       // 发送获取硬件版本   返回类似 VER= getHardVersion 获取当前硬件版本
            case GET_HW_VER:
                sendCommand("AI+VER" + lineSeparator);
                break;       // 重命名设备
            case DEVICE_RENAME:
                sendCommand("AI+NAME=" + command.getObject() + lineSeparator);
                break;
            case SYNC_BT_DATD_OK:
                sendCommand("AI+CHECK=0" + lineSeparator);
                break;     // 通知蓝牙离线数据同步完成
            case GET_BUFFER:
                // The receiver gets a new ArrayList, so later packets or a CLEAN_BUFFER do not
                // change the list it holds.
                EventBus.getDefault().post(new EventDbPointData(new ArrayList<byte[]>(offlineData)));
                break;
            case START_HW_UPDATE:
                // The payload is "path##name", which startUpdateFromSpec splits.
                startUpdateFromSpec((String) command.getObject());
                break;
            case WRITEDATE_HW:
                // Blocks from the YModem listener come back here as WRITEDATE_HW, so each long
                // write starts on the main thread.
                writeLongData((byte[]) command.getObject());
                break;
            case CLEAN_BUFFER:
                offlineData.clear();
                break;

            default:
                break;
        }
    }

    /**
     * The transfer's outgoing data goes through EventBus as WRITEDATE_HW. Progress goes out as a
     * USER_MESSAGE, e.g. 3 bytes sent of 10 gives "固件下载进度：3/10". Success and failure both
     * leave upgrade mode.
     */
    private void startFirmwareUpdate(String imgPath, String imgName) {

        // The builder gets this service as its Context plus the file path and name. The listener's
        // callbacks post back through EventBus instead of writing directly.
        yModemTransfer = new YModemTransfer.Builder()
                .context(BluetoothService.this)
                .filePath(imgPath)//文件路径
                .fileName(imgName)//文件名字
                .listener(new YModemListener() {
                    @Override
                    public void onDataReady(byte[] data) {
                        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.WRITEDATE_HW, data));
                    }

                    @Override
                    public void onProgress(int sent, int length) {
                        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.HAND_WRITINT_TRANS_DATA_SENT, EventUserMessage.HAND_WRITINT_TRANS_DATA_SENT_STR + sent + "/" + length)));
                    }

                    @Override
                    public void onSuccess() {
                        finishUpdate();
                    }

                    @Override
                    public void onFailed(String msg) {
                        finishUpdate();
                    }
                })
                .build();
        // Set once the transfer exists, so no response is routed to a transfer not yet made, and
        // before it starts, so a file that can't be read leaves upgrade mode again.
        upgrading = true;
        yModemTransfer.start();
    }

    /**
     * Called from the notification thread for each packet while upgrading; it needs a transfer
     * already built by startFirmwareUpdate.
     */
    public void feedTransferData(byte[] data) {
        yModemTransfer.onReceiveData(data);
    }


    // spec format: "<path>##<name>"
    private void startUpdateFromSpec(String firmwarePath) {
        // The text before the first "##" is the path and the text after it is the name:
        // "a/b.bin##b.bin" gives "a/b.bin" and "b.bin". With no "##", indexOf returns -1 and
        // substring throws.
        String imgPath = firmwarePath.substring(0, firmwarePath.indexOf("##"));
        String imgName = firmwarePath.substring(firmwarePath.indexOf("##") + 2);

        startFirmwareUpdate(imgPath, imgName);
    }

    /**
     * Clears upgrading before stopping, so later notifications go back to line parsing.
     */
    public void finishUpdate() {
        upgrading = false;
        yModemTransfer.stop();
    }
}
