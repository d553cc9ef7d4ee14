/*
 * Names the Bluetooth actions, such as scanning, connecting, notifying and writing, with matching
 * stop actions.
 */
package com.alvenia.digitizer.event;

/**
 * Event: 蓝牙动作
 */
public enum BluetoothAction {
    SCAN, STOPSCAN, CONNECT, STOPCONNECT, NOTIFY, STOPNOTIFY, CONNECTSTATE, STOPCONNECTSTATE, WRITE, STOPALL, CLEARBUFFER, UPDATEWRITE
}
