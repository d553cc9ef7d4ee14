package com.alvenia.einksdk.Bluetooth;

/**
 * A connection state change, as the state's text, e.g. "RxBleConnectionState{CONNECTED}".
 */
public class EventBTConnectState {

    private final String description;

    public EventBTConnectState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
