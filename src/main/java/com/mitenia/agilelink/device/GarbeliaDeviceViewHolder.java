package com.mitenia.agilelink.device;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.ViewModel;

/**
 * Holds the views of one device card. GarbeliaGenericDevice.bindViewHolder fills them and stores
 * the bound model in _currentDeviceModel.
 */
class GarbeliaDeviceViewHolder extends RecyclerView.ViewHolder {
    TextView _deviceNameTextView;
    TextView _deviceStatusTextView;
    ProgressBar _spinner;
    ViewModel _currentDeviceModel = null;

    GarbeliaDeviceViewHolder(View itemView) {
        super(itemView);

        _spinner = (ProgressBar) itemView.findViewById(R.id.pbSpinner);
        _deviceNameTextView = (TextView) itemView.findViewById(R.id.tvDeviceName);
        _deviceStatusTextView = (TextView) itemView.findViewById(R.id.tvDeviceState);
    }
}
