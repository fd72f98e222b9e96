/*
 * View holder for one device card: the constructor looks up the progress spinner, the device name
 * view and the device status view once, so binding can set them directly. The model that binds to
 * the holder stores itself in _currentDeviceModel.
 */
package com.mitenia.agilelink.device;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;

/**
 * Holds the views of one device card and, in _currentDeviceModel, the device bound to it.
 */
class GarbeliaDeviceViewHolder extends RecyclerView.ViewHolder {
    TextView _deviceNameTextView;
    TextView _deviceStatusTextView;
    ProgressBar _spinner;
    /**
     * Starts as null and is set by the model's bindViewHolder, so code that has only the holder
     * can reach the model last bound to it; rebinding a recycled holder overwrites it.
     */
    GarbeliaDevice _currentDeviceModel = null;

    GarbeliaDeviceViewHolder(View itemView) {
        super(itemView);

        _spinner = (ProgressBar) itemView.findViewById(R.id.pbSpinner);
        _deviceNameTextView = (TextView) itemView.findViewById(R.id.tvDeviceName);
        _deviceStatusTextView = (TextView) itemView.findViewById(R.id.tvDeviceState);
    }
}
