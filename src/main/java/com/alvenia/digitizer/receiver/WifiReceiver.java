/*
 * Turns Wi-Fi broadcasts into UploadEvent posts on the default EventBus. It posts UploadEvent(0)
 * when a Wi-Fi network disconnects or the Wi-Fi switch goes off, and UploadEvent(1) when a Wi-Fi
 * network connects. Signal-strength broadcasts are received and ignored.
 */
package com.alvenia.digitizer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.alvenia.digitizer.event.UploadEvent;

import org.greenrobot.eventbus.EventBus;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            //signal strength changed
        } else if (intent.getAction().equals(
                WifiManager.NETWORK_STATE_CHANGED_ACTION)) {//wifi connection state changed
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only the DISCONNECTED and CONNECTED states post an event, so CONNECTING or SUSPENDED
            // post nothing. The type check keeps non-Wi-Fi network info from triggering a post.
            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {//wifi stop
                    EventBus.getDefault().post(new UploadEvent(0));
                }
            } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {//wifi start
                    EventBus.getDefault().post(new UploadEvent(1));
                }
            }
        } else if (intent.getAction().equals(
                WifiManager.WIFI_STATE_CHANGED_ACTION)) {//wifi switch state changed
            // A missing extra defaults to DISABLED, so such an intent counts as switched off and
            // posts 0. ENABLING, ENABLED and DISABLING post nothing.
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED) == WifiManager.WIFI_STATE_DISABLED) {//wifi switch stop
                EventBus.getDefault().post(new UploadEvent(0));
            }
        }

    }
}
