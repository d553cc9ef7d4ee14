package com.alvenia.digitizer.event;

import com.polidea.rxandroidble.RxBleDevice;

/**
 * A request to BluetoothService: the action, and the bytes or the device it needs.
 */
public class BleWriteEvent {
    private BluetoothAction type;
    private byte[] data;
    private RxBleDevice device;
    private String tag;
    private String param;

    public BleWriteEvent(BluetoothAction type) {
        this.type = type;
    }

    public BluetoothAction getType() {
        return type;
    }

    public void setAction(BluetoothAction type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public RxBleDevice getDevice() {
        return device;
    }

    public void setDevice(RxBleDevice device) {
        this.device = device;
    }

    /**
     * The screen that sent the request, for the log.
     */
    public String getFrom() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
