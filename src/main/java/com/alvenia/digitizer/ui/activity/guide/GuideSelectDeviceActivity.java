/*
 * Runs the guide step where the user picks a Bluetooth LE device from a scan list and connects to
 * it. The activity never scans or connects itself: it posts BleWriteEvent commands on the default
 * EventBus and reacts to ScanResultEvent, ConnectionStateEvent and BluetoothStateEvent, all
 * delivered on the main thread. The usual path is onResume, then checkPermissions, resetBluetooth
 * and updateScanState, which posts SCAN. Each scan result fills the shared devices list, and the
 * next button posts CONNECT for the selected row. A CONNECTED event either moves on to
 * GuideCompleteActivity or, for the remembered device, shows a single placeholder row with a
 * disconnect action.
 */
package com.alvenia.digitizer.ui.activity.guide;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adorkable.iosdialog.AlertDialog;
import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.event.BleWriteEvent;
import com.alvenia.digitizer.event.BluetoothAction;
import com.alvenia.digitizer.event.BluetoothStateEvent;
import com.alvenia.digitizer.event.ConnectionStateEvent;
import com.alvenia.digitizer.event.ScanResultEvent;
import com.alvenia.digitizer.receiver.BluetoothStateReceiver;
import com.alvenia.digitizer.ui.activity.MainActivity;
import com.alvenia.digitizer.ui.adapter.DeviceListAdapter;
import com.alvenia.digitizer.ui.base.GuideBaseActivity;
import com.alvenia.digitizer.util.ActivityCollector;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanResult;

import common.lib.android.util.tools.CollectionUtils;
import common.lib.android.util.tools.PreferenceUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The layout is bound through the xUtils annotations, and the class handles its own button clicks.
 * It also receives the EasyPermissions callbacks, which decide whether scanning starts.
 */
@ContentView(R.layout.guideselectdeviceactivity_layout)
public class GuideSelectDeviceActivity extends GuideBaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks{

    @ViewInject(R.id.guideselectdeviceactivity_layout_next)
    private Button nextButton;
    @ViewInject(R.id.guideselectdeviceactivity_layout_deviceList)
    private RecyclerView deviceListView;
    @ViewInject(R.id.guideselectdeviceactivity_layout_scan)
    private ImageButton scanButton;
    @ViewInject(R.id.guideselectdeviceactivity_layout_jump)
    private ImageButton jumpButton;
    @ViewInject(R.id.guideselectdeviceactivity_layout_progressBar)
    private ProgressBar progressBar;
    @ViewInject(R.id.guideselectdeviceactivity_layout_powerTip)
    private TextView powerTipView;
    @ViewInject(R.id.guideselectdeviceactivity_layout_deviceList_reject)
    private View rejectView;

    /**
     * Created in initViews over the devices list; each change to that list is followed here by
     * notifyDataSetChanged.
     */
    private DeviceListAdapter deviceAdapter = null;
    /**
     * Holds either real scan results or one placeholder ScanResult with no device, standing for a
     * connection that already exists. Row positions in the adapter index into this list.
     */
    private List<ScanResult> devices = new ArrayList<>();
    private int selectedIndex = 0;
    private BluetoothStateReceiver bluetoothReceiver;
    /**
     * Set only when a permission was permanently denied and the settings dialog is shown. While it
     * is true, onResume neither scans nor shows the connected device; the dialog's settings button
     * clears it.
     */
    private boolean permissionDenied = false;
    /**
     * Once true, new scan results are no longer appended and the remembered device is not selected
     * again. It is cleared on disconnect, on a connection error and when automatic selection
     * throws.
     */
    private boolean deviceSelected = false;
    /**
     * Kept so an earlier Bluetooth prompt can be dismissed before a new one is shown, which keeps
     * the prompts from stacking.
     */
    private AlertDialog bluetoothDialog = null;
    /**
     * True only while updateScanState runs, so a nested call made during that run is ignored.
     */
    private boolean refreshing = false;
    /**
     * Set before a STATE_ON event triggers a rescan, so a second STATE_ON is ignored until
     * updateScanState or a STATE_OFF event clears it.
     */
    private boolean bluetoothEnabling = false;
    /**
     * Kept as a field so row views can be looked up by adapter position when marking the
     * selection.
     */
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the application as pairing before anything else runs; resetBluetooth sets the same
        // mode again before each rescan.
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.PAIRMODE);
        // Must run here, because onResume calls notifyDataSetChanged on the adapter that initViews
        // creates.
        initViews();
        // Registered for the adapter's on/off broadcasts for the whole life of the activity and
        // unregistered in onDestroy.
        bluetoothReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Posts a stop-all command, then a buffer clear, then restores pairing mode. Each path that
     * starts a new scan calls it first.
     */
    private void resetBluetooth(){
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPALL));
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.CLEARBUFFER));
        DigitizerApplication.getInstance().setConnectMode(ConnectMode.PAIRMODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; a receiver that is not registered would make
        // unregisterReceiver throw.
        unregisterReceiver(bluetoothReceiver);
        // Stops any scan still running, since this screen started it.
        EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
    }

    /**
     * Checks the same three permissions that the other request sites ask for. With all of them
     * granted it resets and starts scanning at once. Otherwise it asks for them with request code
     * 0, and the outcome arrives in onPermissionsGranted or onPermissionsDenied, which ignore the
     * code.
     */
    private void checkPermissions(){
        LogUtil.d("init run");
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            resetBluetooth();
            LogUtil.d("init");
            updateScanState();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.quest_permission_tip),0, perms);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPermissionsGranted may have registered already, and registering the same subscriber
        // twice makes EventBus throw, hence the check.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // The list is rebuilt on every resume, either by the new scan or by the placeholder below
        // (only for a CONNECTED device; one in any other state is scanned for again).
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        // After a permanent denial the screen stays empty until the user returns from the settings
        // dialog.
        if(!permissionDenied){
            // With no connected device, or one that is not CONNECTED, the path falls through to
            // checkPermissions and a fresh scan.
            if(DigitizerApplication.getInstance().getConnectedDevice() != null){
                if(DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() == RxBleConnectionState.CONNECTED) {
                    // Switches to the connected look: no power hint, the next button labelled as
                    // disconnect, and the scan button greyed out and disabled.
                    powerTipView.setVisibility(View.INVISIBLE);
                    nextButton.setText(R.string.disconnect_tip);
                    scanButton.setImageResource(R.mipmap.set_scan_unenable);
                    scanButton.setEnabled(false);
                    // placeholder entry standing for the already connected device
                    ScanResult result = new ScanResult(null, 0, 0, null, null);
                    devices.add(result);
                } else {
                    checkPermissions();
                }
            }else{
                LogUtil.d("onResume");
                checkPermissions();
            }
        }
    }

    /**
     * Turns the BLE client's state into UI and an action. Only READY re-enables the scan button
     * and posts SCAN. The other handled states leave the scan button disabled, give the next
     * button its unavailable background, and show a dialog or request permissions. A state matched
     * by none of the branches changes only the scan button.
     */
    private void updateScanState(){
        if(!refreshing) {
            refreshing = true;
            // The scan button is disabled first and enabled again only in the READY branch below.
            scanButton.setImageResource(R.mipmap.set_scan_unenable);
            scanButton.setEnabled(false);
            if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State.READY) {
                scanButton.setImageResource(R.drawable.guide_scan_selector);
                scanButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.guide_bt_next_selector);
                // The tag and parameter travel with the command to whatever handles SCAN; this
                // method gives them no other meaning.
                BleWriteEvent event = new BleWriteEvent(BluetoothAction.SCAN);
                event.setTag("Select");
                event.setParam("0");
                EventBus.getDefault().post(event);
            } else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State.BLUETOOTH_NOT_ENABLED) {
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                try {
                    // Only the latest dialog reference is kept, so the old one is dismissed before
                    // it is replaced.
                    if (bluetoothDialog != null) {
                        bluetoothDialog.dismiss();
                    }
                    bluetoothDialog = createBluetoothDialog();
                    bluetoothDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State.BLUETOOTH_NOT_AVAILABLE) {
                try {
                    // The positive button does nothing beyond closing the dialog, because the
                    // device has no Bluetooth to turn on.
                    AlertDialog bluetoothNotHaveDialog = new AlertDialog(this).builder().setMsg(getString(R.string.ble_unenable_turnon)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    bluetoothNotHaveDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
            } else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED) {
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                try {
                    AlertDialog locationServiceEnableDialog =
                            new AlertDialog(GuideSelectDeviceActivity.this)
                                    .builder()
                                    .setCancelable(false)
                                    .setMsg(getString(R.string.need_open_location))
                                    .setPositiveButton(getString(R.string.tosetting_tip), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Opens the system location settings; when the user
                                            // comes back, onResume runs and checks again.
                                            Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, 0);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Declining location services closes this guide step.
                                            ActivityCollector.finishActivity(GuideSelectDeviceActivity.class);
                                        }
                                    });
                    locationServiceEnableDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (DigitizerApplication.getInstance().getBleClient().getState() == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED) {
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                EasyPermissions.requestPermissions(this, getString(R.string.quest_permission_tip), 0, perms);
            }
            // Both flags are cleared only when the guard above was passed, which ends the STATE_ON
            // guard as well.
            bluetoothEnabling = false;
            refreshing = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void initViews(){
        nextButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        jumpButton.setOnClickListener(this);
        // The adapter is given the same list the scan handlers change, and the item animator is
        // turned off below.
        deviceAdapter = new DeviceListAdapter(this, devices);
        layoutManager = new LinearLayoutManager(this);
        deviceListView.setLayoutManager(layoutManager);
        deviceListView.setItemAnimator(null);
        deviceListView.setAdapter(deviceAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.guideselectdeviceactivity_layout_jump:
                // In reguide mode the activity only closes; otherwise MainActivity is opened
                // first.
                if(!isReguideMode()){
                    Intent intent = new Intent(GuideSelectDeviceActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                ActivityCollector.finishActivity(GuideSelectDeviceActivity.class);
                break;
            case R.id.guideselectdeviceactivity_layout_next:
                // Without a live connection the button connects the selected row; with one, it
                // disconnects, which is the else branch.
                if(DigitizerApplication.getInstance().getConnectedDevice() == null || DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() != RxBleConnectionState.CONNECTED){
                    EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPCONNECT));
                    EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPCONNECTSTATE));
                    BleWriteEvent connectStateEvent = new BleWriteEvent(BluetoothAction.CONNECTSTATE);
                    // With an empty list, or one rebuilt shorter than the selected position,
                    // nothing is posted after the two stop events.
                    if(!CollectionUtils.isEmpty(devices) && deviceAdapter.getSelectedPosition() < devices.size()) {
                        // The same event object is posted twice: first as CONNECTSTATE, then,
                        // after its action is changed, as CONNECT, each carrying the selected
                        // device.
                        connectStateEvent.setDevice(devices.get(deviceAdapter.getSelectedPosition()).getBleDevice());
                        EventBus.getDefault().post(connectStateEvent);
                        connectStateEvent.setAction(BluetoothAction.CONNECT);
                        EventBus.getDefault().post(connectStateEvent);
                    }
                }else{
                    // Disconnect path: checkPermissions posts the stop-all command through
                    // resetBluetooth when permissions are held, then the list is emptied and the
                    // saved device is forgotten.
                    LogUtil.d("guideselectdeviceactivity_layout_next");
                    checkPermissions();
                    nextButton.setText(R.string.select_connect_tip);
                    powerTipView.setVisibility(View.VISIBLE);
                    devices.clear();
                    deviceAdapter.notifyDataSetChanged();
                    // With DEVICE_MAC empty, the next CONNECTED event takes the move-on branch to
                    // GuideCompleteActivity instead of showing the disconnect view.
                    PreferenceUtil.putString(this, "DEVICE_MAC", "");
                    PreferenceUtil.putString(this, "DEVICE_NAME", "");
                    PreferenceUtil.putString(this, "DEVICE_POWER", "");
                }
                break;
            case R.id.guideselectdeviceactivity_layout_scan:
                // This button opens GuideScanCodeActivity, passing the reguide flag on, and stops
                // the BLE scan running here.
                Intent intent = new Intent(GuideSelectDeviceActivity.this, GuideScanCodeActivity.class);
                intent.putExtra("REGUIDE", isReguideMode());
                startActivity(intent);
                EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
                break;
        }

    }


    @SuppressWarnings("unused")
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering here means no scan or connection event is delivered while the screen
            // is paused; any failure is only logged.
            EventBus.getDefault().unregister(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles connection progress. A non-error event is dispatched on its state; an error resets
     * the UI and starts a new scan. A state outside the three cases is ignored.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectionStateEvent event) {
        if(!event.isError()){
            switch (event.getState()) {
                // Stops scanning and stores USER_ID as the connected MAC with its colons removed,
                // so a colon-separated address becomes its hex digits run together.
                case CONNECTED: {
                    progressBar.setVisibility(View.INVISIBLE);
                    rejectView.setVisibility(View.GONE);
                    EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
                    PreferenceUtil.putString(this, "USER_ID", DigitizerApplication.getInstance().getConnectedDevice().getMacAddress().replaceAll(":",""));
                    String savedMac = PreferenceUtil.getString(this, "DEVICE_MAC", "");
                    // Reconnecting the device already saved in DEVICE_MAC keeps the user here with
                    // the placeholder row and the disconnect label; any other device is treated as
                    // a new choice.
                    if(!TextUtils.isEmpty(savedMac) && savedMac.equals(DigitizerApplication.getInstance().getConnectedDevice().getMacAddress())){
                        powerTipView.setVisibility(View.INVISIBLE);

                        nextButton.setText(R.string.disconnect_tip);
                        nextButton.setVisibility(View.VISIBLE);
                        scanButton.setImageResource(R.mipmap.set_scan_unenable);
                        scanButton.setEnabled(false);
                        // The single placeholder replaces the whole list, so the list shows just
                        // the connected device.
                        ScanResult result = new ScanResult(null, 0, 0, null, null);
                        devices.clear();
                        devices.add(result);
                        deviceAdapter.notifyDataSetChanged();
                    }else{
                        // The name comes from the adapter's selected entry; a device without a
                        // name is saved with an empty one. A failure here, such as an empty list,
                        // is only logged, and navigation still happens even though DEVICE_NAME and
                        // DEVICE_MAC may not have been written.
                        try {
                            String name = devices.get(deviceAdapter.getSelectedPosition()).getBleDevice().getName();
                            PreferenceUtil.putString(DigitizerApplication.getInstance(), "DEVICE_NAME", name == null ? "" : name.trim());
                            PreferenceUtil.putString(DigitizerApplication.getInstance(), "DEVICE_MAC", DigitizerApplication.getInstance().getConnectedDevice().getMacAddress());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Navigation always follows the save attempt, and this activity is
                        // finished through ActivityCollector.
                        Intent intent = new Intent(GuideSelectDeviceActivity.this, GuideCompleteActivity.class);
                        intent.putExtra("REGUIDE", isReguideMode());
                        startActivity(intent);
                        ActivityCollector.finishActivity(GuideSelectDeviceActivity.class);
                    }
                }
                    break;
                // Shows the progress bar and rejectView while connecting, and hides the next
                // button so it cannot be pressed again.
                case CONNECTING: {
                    progressBar.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    rejectView.setVisibility(View.VISIBLE);
                }
                    break;
                // Restores the selectable state but keeps the list, so the user can pick a row
                // again without a rescan.
                case DISCONNECTED:
                    deviceSelected = false;
                    scanButton.setImageResource(R.drawable.guide_scan_selector);
                    scanButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.select_connect_tip);
                    powerTipView.setVisibility(View.VISIBLE);
                    rejectView.setVisibility(View.GONE);
                    LogUtil.d("DISCONNECTED");
                    break;
            }
        }else{
            // Same UI reset as DISCONNECTED, but the next button is shown and the list is rebuilt
            // by a new scan.
            deviceSelected = false;
            scanButton.setImageResource(R.drawable.guide_scan_selector);
            scanButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            nextButton.setText(R.string.select_connect_tip);
            nextButton.setVisibility(View.VISIBLE);
            powerTipView.setVisibility(View.VISIBLE);
            LogUtil.d("DISCONNECTED err");
            // The placeholder of the lost connection has no device, so it goes before the rescan.
            devices.clear();
            deviceAdapter.notifyDataSetChanged();
            checkPermissions();
        }
    }

    /**
     * Reacts to the Bluetooth adapter turning on or off, with states compared against
     * BluetoothAdapter constants; other states are ignored.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothStateEvent(BluetoothStateEvent event) {
        switch (event.getState()){
            case BluetoothAdapter.STATE_ON:
                // Turning Bluetooth on starts a fresh scan only once, guarded by
                // bluetoothEnabling.
                if(!bluetoothEnabling){
                    bluetoothEnabling = true;
                    resetBluetooth();
                    LogUtil.d("STATE_ON");
                    updateScanState();
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                // Turning Bluetooth off empties the list, stops scanning and lets the next
                // STATE_ON rescan.
                devices.clear();
                deviceAdapter.notifyDataSetChanged();
                EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
                bluetoothEnabling = false;
                break;
        }
    }

    /**
     * Handles each scan result or scan error. A result whose MAC is already listed replaces that
     * entry in place, without notifyDataSetChanged, and may trigger automatic selection. A new MAC
     * is appended only while no device is selected. Any exception, including one from a list entry
     * without a device, is caught and only logged.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResultEvent event){
        try {
            if (event.getError() == null) {
                // The remembered MAC; empty when nothing was saved or after a disconnect cleared
                // it.
                String target = PreferenceUtil.getString(this, "DEVICE_MAC", "");
                // a device already in the list only gets its entry refreshed
                for (int i = 0; i < devices.size(); i++) {
                    // Automatic selection runs only from this match. The remembered device is
                    // added on its first sighting and selected on a later one, for example on the
                    // second result carrying that MAC.
                    if (event.getScanResult().getBleDevice().getMacAddress().equals(devices.get(i).getBleDevice().getMacAddress())) {
                        devices.set(i, event.getScanResult());
                        selectRememberedDevice(event, target);
                        return;
                    }
                }

                if (!deviceSelected) {
                    try {
                        // Clears the highlight on visible rows before appending. A row that is not
                        // laid out yields null, and the catch then ends this loop without stopping
                        // the append.
                        for (int i = 0; i < devices.size(); i++) {
                            layoutManager.findViewByPosition(i).setSelected(false);
                            layoutManager.findViewByPosition(i).clearFocus();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    devices.add(event.getScanResult());
                    deviceAdapter.notifyDataSetChanged();
                }
            } else {

                // Errors that are not BleScanException are ignored.
                if (event.getError() instanceof BleScanException) {
                    handleScanError((BleScanException) event.getError());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // selects the remembered device and connects to it unless it is connected already
    private void selectRememberedDevice(ScanResultEvent event, String target){
        // Acts only when nothing is selected yet, a MAC is remembered, and this result carries
        // that MAC.
        if(!deviceSelected && !TextUtils.isEmpty(target) && event.getScanResult().getBleDevice().getMacAddress().equals(target)){
            // Set before the loop, so a repeated result for the same device does nothing more
            // unless an exception resets it.
            deviceSelected = true;
            try {
                // The loop clears the highlight on every visible row and handles the remembered
                // entry when it reaches it; it keeps going after the match.
                int i = 0;
                for(ScanResult result : devices) {
                    // Rows that are not laid out have no view to mark.
                    View row = layoutManager.findViewByPosition(i);
                    if (row != null) {
                        row.setSelected(false);
                        row.clearFocus();
                    }
                    i++;
                    if (result.getBleDevice().getMacAddress().equals(target)) {
                        // The position comes from indexOf on the list, not from the counter, which
                        // has already moved past this row.
                        selectedIndex = devices.indexOf(result);
                        View selectedRow = layoutManager.findViewByPosition(selectedIndex);
                        if (selectedRow != null) {
                            selectedRow.setSelected(true);
                            selectedRow.requestFocus();
                        }
                        // The connection state is read from the client's device for the remembered
                        // MAC. If it is already connected, only the disconnect view is shown and
                        // no command is posted.
                        if (DigitizerApplication.getInstance().getBleClient().getBleDevice(target).getConnectionState() == RxBleConnectionState.CONNECTED) {
                            powerTipView.setVisibility(View.INVISIBLE);
                            nextButton.setText(R.string.disconnect_tip);
                            nextButton.setVisibility(View.VISIBLE);
                            scanButton.setImageResource(R.mipmap.set_scan_unenable);
                            scanButton.setEnabled(false);
                        } else {
                            // The same command order as the next button: stop connect, stop the
                            // connection-state watch, then CONNECTSTATE and CONNECT for this
                            // device.
                            RxBleDevice bleDevice = result.getBleDevice();
                            EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPCONNECT));
                            EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPCONNECTSTATE));
                            BleWriteEvent connectState = new BleWriteEvent(BluetoothAction.CONNECTSTATE);
                            connectState.setDevice(bleDevice);
                            EventBus.getDefault().post(connectState);
                            BleWriteEvent connect = new BleWriteEvent(BluetoothAction.CONNECT);
                            connect.setDevice(bleDevice);
                            EventBus.getDefault().post(connect);
                        }
                    }
                }
            }catch (Exception e){
                // Clearing the flag lets a later scan result for the same device try the selection
                // again.
                deviceSelected = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops offering scans, empties the list, then handles the failure by reason. The action text
     * is only logged, never shown. Dialogs are shown only for missing or disabled Bluetooth and
     * disabled location services; a permission request or a timed retry is used where the reason
     * allows.
     */
    private void handleScanError(BleScanException bleScanException) {
        scanButton.setImageResource(R.mipmap.set_scan_unenable);
        scanButton.setEnabled(false);
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        String action;
        // Every reason leads to the log call at the end; only the cases shown here do anything
        // beyond that.
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                action = "Bluetooth is not available";
                try {
                    AlertDialog bluetoothNotHaveDialog = new AlertDialog(this).builder().setMsg(getString(R.string.ble_unenable_turnon)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    bluetoothNotHaveDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Uses the same dismiss-then-replace handling of bluetoothDialog as updateScanState.
            case BleScanException.BLUETOOTH_DISABLED:
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                action = "Enable bluetooth and try again";
                try {
                    if (bluetoothDialog != null) {
                        bluetoothDialog.dismiss();
                    }
                    bluetoothDialog = createBluetoothDialog();
                    bluetoothDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                action = "On Android 6.0 location permission is required. Implement Runtime Permissions";
                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                EasyPermissions.requestPermissions(this, getString(R.string.quest_permission_tip),0, perms);
                break;
            // Unlike the dialog in updateScanState, this one does not call setCancelable(false).
            case BleScanException.LOCATION_SERVICES_DISABLED:
                nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
                action = "Location services needs to be enabled on Android 6.0";
                try {
                    AlertDialog locationServiceEnableDialog =
                            new AlertDialog(this)
                            .builder()
                                    .setMsg(getString(R.string.need_open_location))
                                    .setPositiveButton(getString(R.string.tosetting_tip), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, 0);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ActivityCollector.finishActivity(GuideSelectDeviceActivity.class);
                                        }
                                    });
                    locationServiceEnableDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                action = "Scan with the same filters is already started";
                break;
            // Stops the scan before logging; the other scan failures only log.
            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                EventBus.getDefault().post(new BleWriteEvent(BluetoothAction.STOPSCAN));
                action = "Failed to register application for bluetooth scan";
                break;
            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                action = "Scan failed due to internal error";
                break;
            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                action = "Scan with specified parameters is not supported";
                break;
            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                action = "Scan cannot start due to limited hardware resources";
                break;
            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                // The suggested wait is truncated to whole seconds and the retry waits one second
                // more. A suggestion 4500 ms ahead gives 4 in the log and a 5000 ms delay; one 300
                // ms in the past gives 0 and 1000 ms.
                action = String.format(
                        Locale.getDefault(),
                        "Android 7+ does not allow more scans. Try in %d seconds",
                        secondsUntil(bleScanException.getRetryDateSuggestion())
                );
                // retry the scan once the suggested waiting time has passed
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetBluetooth();
                        LogUtil.d("Android 7+ does not allow more scans.");
                        updateScanState();
                    }
                }, (secondsUntil(bleScanException.getRetryDateSuggestion()) + 1) * 1000);
                break;
            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                action = "Unable to start scanning";
                break;
        }
        // The action text is only logged.
        LogUtil.d(action);
    }

    /**
     * Milliseconds until the given time, truncated toward zero into seconds; a past time gives
     * zero or a negative count.
     */
    private long secondsUntil(Date retryDateSuggestion) {
        return TimeUnit.MILLISECONDS.toSeconds(retryDateSuggestion.getTime() - System.currentTimeMillis());
    }


    /**
     * Called through EasyPermissions once the request succeeds. It registers here as well because
     * the callback can come before onResume registers.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The isRegistered check keeps the later onResume and this call from registering twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        resetBluetooth();
        LogUtil.d("onPermissionsGranted");
        updateScanState();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        nextButton.setBackgroundResource(R.drawable.guide_bt_unnext_selector);
        // Only a permanent denial stops scanning; a plain denial still resets and checks the BLE
        // client state, which may request the permissions again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            try {
                // Set before the dialog, so onResume skips scanning while the dialog is shown and
                // after Cancel.
                permissionDenied = true;
                AlertDialog rationaleDialog = new AlertDialog(this)
                        .builder()
                        .setMsg(getString(R.string.useeink_need_permission))
                        .setPositiveButton(getString(R.string.tosetting_tip), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cleared before settings open, so onResume rechecks permissions
                                // when the user comes back.
                                permissionDenied = false;
                                openAppSettings(GuideSelectDeviceActivity.this);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                rationaleDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            resetBluetooth();
            LogUtil.d("onPermissionsDenied");
            updateScanState();
        }
    }

    /**
     * Opens this app's system details page through a package URI with request code 1; when the
     * user comes back, onResume runs.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Builds the prompt shown when Bluetooth is off. It cannot be cancelled, and both of its
     * buttons change the activity.
     */
    private AlertDialog createBluetoothDialog(){
        return new AlertDialog(this).builder().setMsg(getString(R.string.turnOnBluetooth)).setCancelable(false).setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the adapter to turn on; if a STATE_ON event follows, onBluetoothStateEvent
                // starts the scan.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing to turn Bluetooth on closes this guide step.
                ActivityCollector.finishActivity(GuideSelectDeviceActivity.class);
            }
        });
    }
}
