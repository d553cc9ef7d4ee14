package com.alvenia.digitizer.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvenia.digitizer.event.BluetoothStateEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by the screens for ACTION_STATE_CHANGED: hands the adapter's new state to the bus.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new BluetoothStateEvent(
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)));
    }
}
