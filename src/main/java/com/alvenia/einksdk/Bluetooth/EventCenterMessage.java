package com.alvenia.einksdk.Bluetooth;

/**
 * A request to, or a result from, the BluetoothService: its action and the object that goes with
 * it (null, an RxBleDevice, a MAC or command String, a connection state, an EventUserMessage or
 * bytes).
 */
public class EventCenterMessage {

    private final BluetoothAction actionType;
    private final Object object;

    public EventCenterMessage(BluetoothAction actionType, Object object) {
        this.actionType = actionType;
        this.object = object;
    }

    public BluetoothAction getActionType() {
        return actionType;
    }

    public Object getObject() {
        return object;
    }
}
