/*
 * Runs the BLE link for the pad, driven by BleWriteEvent commands that arrive on EventBus: scan,
 * connect, notification streams, writes and connection-state watching. Notifications from the text
 * characteristic are posted as ReceivedBytesEvent and handled off the main thread. There they are
 * cut into CRLF-ended lines, and each line is posted as a BleResponseEvent and handed to each
 * DataListener. Notifications from the data characteristic are grouped every 300 ms into
 * packetBuffer, and are joined into one page when a page-end or log-end line arrives. Bytes
 * delivered by BatchDataEvent are cut into fixed-size point records and posted as PointEvent. In
 * UPDATE connect mode, notifications are passed on raw instead of split into lines.
 */
package com.alvenia.digitizer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import com.alvenia.digitizer.Base.Constant;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.PointBean;
import com.alvenia.digitizer.event.BleResponseEvent;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BatchDataEvent;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.event.PointEvent;
import com.alvenia.digitizer.event.ReceivedBytesEvent;
import com.alvenia.digitizer.event.ScanResultEvent;
import com.alvenia.digitizer.util.ByteUtils;
import com.alvenia.digitizer.util.PointParser;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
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
import org.xutils.common.util.LogUtil;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BluetoothService extends Service {
    /**
     * Returned from onBind so that in-process clients can reach this instance through getService.
     */
    private LocalBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private RxBleClient bleClient;
    /**
     * Each doOnUnsubscribe handler sets its field back to null, so a null field means that stream
     * is not running.
     */
    private Subscription connectSubscription, scanSubscription, connectionStateSubscription, notifySubscription, packetSubscription;
    /**
     * Set only in onConnected. subscribeNotify, collectPackets, writeData and writeUpdateData all
     * read it, so those need an established connection first.
     */
    private RxBleConnection connection;

    /**
     * Text from the notification characteristic that does not yet end in a line break. The
     * complete lines are removed as they are handled, and CLEARBUFFER empties it.
     */
    private StringBuffer receiveBuffer = new StringBuffer();
    /**
     * Bytes left over from BatchDataEvent packets that are shorter than one record, carried into
     * the next event. They are reset on DISCONNECTED and on a connection-state error, so a partial
     * record never joins bytes from a later connection.
     */
    private byte[] pendingBytes = new byte[0];
    /**
     * Raw packets of the page currently being transferred. Cleared on disconnect, on an AI+PAGE=
     * line and after each DATA_END or LOG_END. Filled on the packet stream's thread and joined or
     * cleared on others, so it is synchronized.
     */
    private List<byte[]> packetBuffer = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * The expected byte length of the current page, parsed as hex from the last OFFLINE_PAGE_SIZE
     * line. It is compared with the joined packets when a page-end line arrives.
     */
    private long pageSize = 0;

    /**
     * Gets the same BleResponseEvent lines that go out on EventBus, called on the thread that
     * handles ReceivedBytesEvent.
     */
    public interface DataListener {
        void onResponse(BleResponseEvent event);
    }

    /**
     * Called in the order added. Adding one listener twice makes it called twice, and
     * removeListener takes out one copy.
     */
    private List<DataListener> listeners = new ArrayList<>();

    public void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    public void addListener(DataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bleClient = DigitizerApplication.getInstance().getBleClient();
        // Registers for BleWriteEvent, BatchDataEvent and ReceivedBytesEvent. onDestroy
        // unregisters before it stops the streams.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // stopAll leaves the connection-state observer running, so that observer is stopped on its
        // own next.
        stopAll();
        stopConnectionState();
    }

    /**
     * Commands run on the main thread. SCAN restarts any running scan. NOTIFY opens both
     * notification streams again on the current connection. CLEARBUFFER drops any partial line of
     * text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleWriteEvent event) {
        switch (event.getType()) {
            case SCAN:
                LogUtil.d("from:" + event.getFrom());
                stopScan();
                startScan(event);
                break;
            case STOPSCAN:
                stopScan();
                break;
            case CONNECT:
                connect(event.getDevice());
                break;
            case STOPCONNECT:
                stopConnect();
                break;
            case NOTIFY:
                subscribeNotify();
                collectPackets();
                break;
            case STOPNOTIFY:
                stopNotify();
                break;
            case CONNECTSTATE:
                observeConnectionState(event.getDevice());
                break;
            case STOPCONNECTSTATE:
                stopConnectionState();
                break;
            case WRITE:
                writeData(event.getData());
                break;
            case STOPALL:
                stopAll();
                break;
            case CLEARBUFFER:
                receiveBuffer.setLength(0);
                break;
            case UPDATEWRITE:
                writeUpdateData(event.getData());
                break;
        }
    }

    /**
     * Scans in low-latency mode, reporting every match. It keeps only devices that advertise
     * SERVER_UUID under the SERVER_UUID_MASK mask.
     */
    private void startScan(BleWriteEvent event) {
        LogUtil.d("scanDevices");
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
        }
        // Each scan result becomes a ScanResultEvent. An error becomes a ScanResultEvent that carries the
        // Throwable instead of a result.
        scanSubscription = bleClient.scanBleDevices(
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
                , new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(Constant.SERVER_UUID)
                                , ParcelUuid.fromString(Constant.SERVER_UUID_MASK))
                        .build())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Clearing the field lets stopScan and a later startScan see that no scan
                        // is running.
                        scanSubscription = null;
                    }
                }).subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onScanResult((ScanResult) o);
                    }

                    public void onScanResult(ScanResult result) {
                        EventBus.getDefault().post(new ScanResultEvent(result));
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        onScanError((Throwable) o);
                    }

                    public void onScanError(Throwable throwable) {

                        ScanResultEvent scanEvent = new ScanResultEvent();
                        scanEvent.setError(throwable);
                        EventBus.getDefault().post(scanEvent);
                    }
                });
    }

    private void connect(final RxBleDevice device) {
        // On success the connection is stored and both streams start. The retry logic in
        // subscribeNotify and collectPackets keeps going only while connectSubscription is
        // non-null, and not for a stream that stopNotify ended.
        connectSubscription = device.establishConnection(false)
                .doOnNext(new Action1() {
                    @Override
                    public void call(Object o) {
                        onConnectEmit((RxBleConnection) o);
                    }

                    public void onConnectEmit(RxBleConnection newConnection) {

                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // The field is cleared before stopNotify runs, so the retry checks in both
                        // stream handlers find no connection and do not subscribe again.
                        connectSubscription = null;
                        stopNotify();
                    }
                }).subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onConnected((RxBleConnection) o);
                    }

                    public void onConnected(RxBleConnection newConnection) {
                        DigitizerApplication.getInstance().setConnectedDevice(device);
                        // The connection is stored before the two streams start, because both read
                        // this field.
                        connection = newConnection;
                        subscribeNotify();
                        collectPackets();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        onConnectError((Throwable) o);
                    }

                    public void onConnectError(Throwable throwable) {
                        // Ends both streams and clears the shared device, so the application no
                        // longer reports one as connected.
                        stopNotify();
                        DigitizerApplication.getInstance().setConnectedDevice(null);
                    }
                });

    }

    /**
     * Turns each connection-state change into a log line and a ConnectionStateEvent. The event is
     * posted after the switch for every state, including DISCONNECTED. The observer unsubscribes
     * itself on DISCONNECTED, so watching a later connection needs a new CONNECTSTATE command.
     */
    private void observeConnectionState(final RxBleDevice device) {
        connectionStateSubscription = device.observeConnectionStateChanges().doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                connectionStateSubscription = null;
                // Any end of this observer, including stopConnectionState, also clears the
                // connected device.
                DigitizerApplication.getInstance().setConnectedDevice(null);
            }
        }).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onStateChanged((RxBleConnection.RxBleConnectionState) o);
            }

            public void onStateChanged(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                switch (rxBleConnectionState) {
                    case CONNECTING:
                        DigitizerApplication.getInstance().appendLog("BLE CONNECTING...\n");
                        break;
                    case DISCONNECTING:
                        // A page that was still arriving is dropped here, so its packets cannot
                        // join the next page.
                        packetBuffer.clear();
                        DigitizerApplication.getInstance().appendLog("BLE DISCONNECTING...\n");
                        break;
                    case CONNECTED:
                        DigitizerApplication.getInstance().appendLog("BLE CONNECTED...\n");
                        DigitizerApplication.getInstance().setConnectedDevice(device);
                        // A scan still running once the device is connected is stopped.
                        stopScan();
                        break;
                    case DISCONNECTED:
                        pendingBytes = new byte[0];
                        packetBuffer.clear();
                        DigitizerApplication.getInstance().appendLog("BLE DISCONNECTED...\n");
                        DigitizerApplication.getInstance().setConnectedDevice(null);
                        // Unsubscribing from inside onNext still lets the lines below run, so this
                        // DISCONNECTED state is posted too.
                        if (connectionStateSubscription != null) {
                            connectionStateSubscription.unsubscribe();
                            connectionStateSubscription = null;
                        }
                        break;
                }
                ConnectionStateEvent stateEvent = new ConnectionStateEvent(rxBleConnectionState);
                EventBus.getDefault().post(stateEvent);
            }
        }, new Action1() {
            @Override
            public void call(Object o) {
                onStateError((Throwable) o);
            }

            public void onStateError(Throwable throwable) {
                pendingBytes = new byte[0];
                packetBuffer.clear();
                DigitizerApplication.getInstance().setConnectedDevice(null);
                // An error is reported as DISCONNECTED with the error flag set, after the same
                // cleanup as a real disconnect.
                ConnectionStateEvent stateEvent = new ConnectionStateEvent(RxBleConnection.RxBleConnectionState.DISCONNECTED);
                stateEvent.setError(true);
                EventBus.getDefault().post(stateEvent);
            }
        });
    }

    /**
     * Subscribes to NOTIFY_UUID and handles it on the computation scheduler. Each notification's
     * bytes are posted as a ReceivedBytesEvent, which the background subscriber below splits into
     * lines. Errors reach an empty handler. When the stream ends while connectSubscription is
     * still set, the retry below opens it again.
     */
    private void subscribeNotify() {
        notifySubscription = connection.setupNotification(UUID.fromString(Constant.NOTIFY_UUID))
                .observeOn(Schedulers.computation())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // stopNotify clears the field before it unsubscribes.
                        boolean stopped = notifySubscription == null;
                        notifySubscription = null;
                        if (!stopped && connectSubscription != null) {//auto retry when connection still work
                            subscribeNotify();
                        }
                    }
                }).flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        // setupNotification emits one inner Observable of notifications. flatMap
                        // with this pass-through turns it into the stream of byte arrays.
                        return passThrough((Observable) o);
                    }

                    public Observable<byte[]> passThrough(Observable<byte[]> notifications) {
                        return notifications;
                    }
                }).subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onNotifyBytes((byte[]) o);
                    }

                    public void onNotifyBytes(byte[] bytes) {

                        EventBus.getDefault().post(new ReceivedBytesEvent(bytes));
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        onNotifyError((Throwable) o);
                    }

                    public void onNotifyError(Throwable throwable) {
                    }
                });
    }

    /**
     * Subscribes to DATA_NOTIFY_UUID on new threads. It gathers notifications into 300 ms windows
     * and appends each non-empty window to packetBuffer in arrival order. Windows with nothing in
     * them arrive as empty lists and are skipped.
     */
    private void collectPackets() {
        packetSubscription = connection.setupNotification(UUID.fromString(Constant.DATA_NOTIFY_UUID))
                .observeOn(Schedulers.newThread())
                .subscribeOn(Schedulers.newThread())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // stopNotify clears the field before it unsubscribes.
                        boolean stopped = packetSubscription == null;
                        packetSubscription = null;
                        if (!stopped && connectSubscription != null) {//auto retry when connection still work
                            collectPackets();
                        }
                    }
                }).flatMap(new Func1() {
                    @Override
                    public Object call(Object o) {
                        return passThrough((Observable) o);
                    }

                    public Observable<byte[]> passThrough(Observable<byte[]> notifications) {
                        return notifications;
                    }
                }).buffer(300L, TimeUnit.MILLISECONDS)
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        onPacketsReady((List<byte[]>) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    public void onPacketsReady(List<byte[]> packets) {
                        if (packets == null || packets.size() == 0) {
                            return;
                        }
                        while (true) {
                            // addAll of a non-empty list changes the list and returns true, so the
                            // loop ends after the first call.
                            if (packetBuffer.addAll(packets)) {
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Logs the bytes as text, then writes them to WRITE_UUID. Data of 20 bytes or less is sent in
     * one write. Anything longer, such as 21 bytes, is split by ByteUtils.split with a size of 20,
     * and each part is sent as its own write. Write results and errors are ignored. An exception
     * thrown while setting up, for example when no connection exists, is only printed.
     */
    private void writeData(byte[] bytes) {
        try {
            LogUtil.i("WRITE:" + new String(bytes));
            DigitizerApplication.getInstance().appendLog("WRITE:" + new String(bytes));
            if (bytes.length > 20) {
                List<byte[]> chunks = ByteUtils.split(bytes, 20);
                for (byte[] chunk : chunks) {
                    connection.writeCharacteristic(UUID.fromString(Constant.WRITE_UUID), chunk)
                            .subscribe(new Action1() {
                                @Override
                                public void call(Object o) {
                                    onWriteResult((byte[]) o);
                                }

                                public void onWriteResult(byte[] bytes) {

                                }
                            }, new Action1() {
                                @Override
                                public void call(Object o) {
                                    onWriteError((Throwable) o);
                                }

                                public void onWriteError(Throwable throwable) {
                                }
                            });
                }
            } else {
                connection.writeCharacteristic(UUID.fromString(Constant.WRITE_UUID), bytes)
                        .subscribe(new Action1() {
                            @Override
                            public void call(Object o) {
                                onWriteResult((byte[]) o);
                            }

                            public void onWriteResult(byte[] bytes) {
                            }
                        }, new Action1() {
                            @Override
                            public void call(Object o) {
                                onWriteError((Throwable) o);
                            }

                            public void onWriteError(Throwable throwable) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the RxAndroidBle long-write builder on UPDATE_WRITE_UUID, which sends a payload too
     * large for one write as several writes. The results are ignored, and setup exceptions are
     * only printed.
     */
    private void writeUpdateData(byte[] bytes) {
        try {
            connection.createNewLongWriteBuilder()
                    .setCharacteristicUuid(UUID.fromString(Constant.UPDATE_WRITE_UUID))
                    .setBytes(bytes)
                    .build().subscribe(new rx.Subscriber() {

                @Override
                public void onNext(Object o) {
                    onUpdateResult((byte[]) o);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                public void onUpdateResult(byte[] bytes) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the scan, the connection and both notification streams, but not the connection-state
     * observer.
     */
    private void stopAll() {
        stopScan();
        stopConnect();
        stopNotify();
    }

    private void stopConnectionState() {
        if (connectionStateSubscription != null) {
            connectionStateSubscription.unsubscribe();
            connectionStateSubscription = null;
        }
    }

    /**
     * Each subscription is copied to a local variable and its field is cleared before the
     * unsubscribe. The retry checks read that field, so a stream stopped here stays stopped while
     * the connection lives on, and a NOTIFY command must start it again.
     */
    private void stopNotify() {
        if (notifySubscription != null) {
            Subscription subscription = notifySubscription;
            notifySubscription = null;
            subscription.unsubscribe();
        }
        if (packetSubscription != null) {
            Subscription subscription = packetSubscription;
            packetSubscription = null;
            subscription.unsubscribe();
        }
    }

    /**
     * Ending the connection subscription makes RxAndroidBle close the link, and its
     * doOnUnsubscribe handler also stops both streams.
     */
    private void stopConnect() {
        if (connectSubscription != null) {
            connectSubscription.unsubscribe();
            connectSubscription = null;
        }
    }

    private void stopScan() {
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
            scanSubscription = null;
        }
    }

    /**
     * Delivered on the posting thread, then handed to TaskRunner so the poster is not held up. The
     * packets are appended to pendingBytes, and whole records are cut from the front. Each record
     * is parsed, and one PointEvent is posted per parsed point, each carrying the raw record. For
     * a 6-byte record size, 14 pending bytes give two records and leave 2 bytes for the next
     * event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onOfDataEvent(final BatchDataEvent event) {
        com.alvenia.digitizer.task.TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                for (byte[] bytes : event.getPackets()) {
                    pendingBytes = ByteUtils.concat(pendingBytes, bytes);
                }

                // each point record is 6 bytes long
                while (pendingBytes.length >= PointParser.RECORD_SIZE) {
                    byte[] record = new byte[PointParser.RECORD_SIZE];
                    byte[] rest = new byte[pendingBytes.length - PointParser.RECORD_SIZE];
                    System.arraycopy(pendingBytes, 0, record, 0, record.length);
                    System.arraycopy(pendingBytes, PointParser.RECORD_SIZE, rest, 0, rest.length);
                    pendingBytes = rest;
                    List<PointBean> pointBeans = PointParser.parse(record);
                    for (int i = 0; i < pointBeans.size(); i++) {
                        PointBean pointBean = pointBeans.get(i);
                        EventBus.getDefault().post(new PointEvent(pointBean, record));
                    }
                }
            }
        });

    }


    /**
     * Runs off the main thread, and the bytes are decoded with the platform default charset.
     * Outside UPDATE mode, a line ends at the first newline and is trimmed. For example,
     * "OK\r\nAI+" yields "OK" and leaves "AI+" for later, and "A\nB\r\n" yields "A" and then "B".
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ReceivedBytesEvent receivedEvent) {
        LogUtil.d("" + DigitizerApplication.getInstance().getConnectMode());
        byte[] bytes = receivedEvent.getBytes();
        receiveBuffer.append(new String(bytes));
        if (DigitizerApplication.getInstance().getConnectMode() == ConnectMode.UPDATE) {
            // In UPDATE mode each notification is sent as raw data without splitting, and
            // receiveBuffer is not drained here.
            BleResponseEvent responseEvent = new BleResponseEvent(bytes);
            responseEvent.setData(bytes);
            EventBus.getDefault().post(responseEvent);
            for (DataListener listener : listeners) {
                listener.onResponse(responseEvent);
            }
        } else {
            while (receiveBuffer.toString().contains("\r\n")) {
                String line = receiveBuffer.substring(0, receiveBuffer.indexOf("\n") + 1).trim();
                receiveBuffer.delete(0, receiveBuffer.indexOf("\n") + 1);
                LogUtil.i("notify:" + line);
                // A page-end or log-end line carries the joined page packets as its data. If the
                // length differs from pageSize, this thread sleeps 500 ms and joins once more. For
                // example, with pageSize 480 and only 460 bytes joined, the packets are joined
                // again. The result is sent whether or not the length then matches.
                if (line.contains(Constant.OFFLINE_PAGE_EDN) || line.contains(Constant.RESPONSE_LOG_END)) {
                    List<byte[]> snapshot = new LinkedList<>();
                    byte[] pageData = new byte[0];
                    try {
                        // addAll copies the synchronized list while holding its lock, so packets
                        // added meanwhile by collectPackets do not disturb the loop over the copy.
                        snapshot.addAll(packetBuffer);
                        for (byte[] packet : snapshot) {
                            pageData = ByteUtils.concat(pageData, packet);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // incomplete page: wait for late packets and collect again
                    if (pageData.length != pageSize) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        snapshot.clear();
                        pageData = new byte[0];
                        try {
                            snapshot.addAll(packetBuffer);
                            for (byte[] packet : snapshot) {
                                pageData = ByteUtils.concat(pageData, packet);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared after either join, so the next page starts empty.
                    packetBuffer.clear();
                    BleResponseEvent responseEvent = new BleResponseEvent(line);
                    responseEvent.setData(pageData);
                    EventBus.getDefault().post(responseEvent);
                    for (DataListener listener : listeners) {
                        listener.onResponse(responseEvent);
                    }

                } else {
                    // EventBus gets one event, and each listener gets its own new event for the
                    // same line.
                    BleResponseEvent message = new BleResponseEvent(line);
                    EventBus.getDefault().post(message);

                    for (DataListener listener : listeners) {
                        listener.onResponse(new BleResponseEvent(line));
                    }
                }
                // Checked after the line has been sent on.
                if (line.contains(Constant.INS_SYNC_PAGE)) {
                    packetBuffer.clear();
                }
                if (line.contains(Constant.OFFLINE_PAGE_SIZE)) {
                    // Everything except the prefix is read as hex. For example, a remainder of
                    // "1E0" gives 480. A remainder that is not hex throws NumberFormatException
                    // out of this handler, and any lines left in receiveBuffer wait for the next
                    // notification.
                    pageSize = Long.valueOf(line.replace(Constant.OFFLINE_PAGE_SIZE, ""), 16);
                }
            }
        }
    }
}
