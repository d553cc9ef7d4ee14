package com.alvenia.digitizer.event;

/**
 * The adapter's new state, one of BluetoothAdapter.STATE_*.
 */
public class BluetoothStateEvent {
    private int state;

    public BluetoothStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
