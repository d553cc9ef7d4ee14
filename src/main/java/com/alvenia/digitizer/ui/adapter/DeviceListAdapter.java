/*
 * Shows BLE scan results as a single-choice list in a RecyclerView, one text row per device.
 * Creation and binding go through inflateViewHolder and updateItemView, which writes the device
 * name from the scan result and marks the row at selectedPosition as selected. A tap on a row
 * moves selectedPosition and rebinds both the old and the new row, so the highlight moves without
 * a full refresh.
 */
package com.alvenia.digitizer.ui.adapter;

import common.lib.android.util.tools.PreferenceUtil;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<ScanResult> devices;

    private Context context;

    /**
     * Starts at 0, so the first row shows as selected before any tap.
     */
    private int selectedPosition;

    public DeviceListAdapter(Context context, List<ScanResult> devices) {
        this.context = context;
        this.devices = devices;
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        updateItemView((DeviceViewHolder) viewHolder, position);
    }

    @NonNull
    public DeviceViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // When binding, the root of the item layout is cast to TextView, so that root must be a
        // TextView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.guideselectdevice_devicelist_item, parent, false);
        return new DeviceViewHolder(itemView);
    }

    public void updateItemView(@NonNull DeviceViewHolder viewHolder, int position) {
            viewHolder.selected = position == selectedPosition;
        try {
            ((TextView) viewHolder.itemView).setText(String.valueOf(devices.get(position).getBleDevice().getName()));
            viewHolder.itemView.setSelected(viewHolder.selected);
        }catch (Exception e){
            // Fall back to the stored or connected device name when the scan entry can't be shown
            if(DigitizerApplication.getInstance().getConnectedDevice() != null
                    && DigitizerApplication.getInstance().getConnectedDevice().getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED){
                // The saved name is used first. The connected device's own name is used only when
                // the saved one is empty. If both are missing, only a log line is written and the
                // row is left blank.
                String deviceName = PreferenceUtil.getString(context, "DEVICE_NAME", "");
                if(deviceName.equals("")){
                    deviceName = DigitizerApplication.getInstance().getConnectedDevice().getName();
                }if(deviceName == null || deviceName.equals("")){
                    Log.e("HGL", "onBindViewHolder: ble name is incorrect." );
                }
                ((TextView) viewHolder.itemView).setText(deviceName);
                viewHolder.itemView.setSelected(viewHolder.selected);
            }
        }

    }

    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        boolean selected;

        DeviceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.e("HGL", "onClick: "+getSelectedPosition()+"  "+getAdapterPosition() );
            selected = true;
            // The previously selected row is rebound first so it drops its highlight, then the new
            // position is recorded and that row is rebound. Swapping these steps would leave the
            // old row highlighted.
            notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            notifyItemChanged(selectedPosition);
        }
    }
}
