package com.alvenia.digitizer.event;

import com.polidea.rxandroidble.RxBleConnection;

/**
 * A change of the link state; error marks a DISCONNECTED that came from a failure.
 */
public class ConnectionStateEvent {
    private RxBleConnection.RxBleConnectionState state;
    private boolean error;

    public ConnectionStateEvent(RxBleConnection.RxBleConnectionState state) {
        this.state = state;
    }

    public RxBleConnection.RxBleConnectionState getState() {
        return state;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
