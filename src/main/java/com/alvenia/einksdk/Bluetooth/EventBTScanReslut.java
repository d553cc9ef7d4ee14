/*
 * Wraps one device found by a scan; its package-private constructor means only classes in this
 * package can create one.
 */
package com.alvenia.einksdk.Bluetooth;

import com.polidea.rxandroidble.RxBleDevice;

public class EventBTScanReslut {

    RxBleDevice device;
    EventBTScanReslut(RxBleDevice device){
        this.device = device;
    }

    public RxBleDevice getDevice() {
        return device;
    }

    public void setDevice(RxBleDevice device) {
        this.device = device;
    }
}
