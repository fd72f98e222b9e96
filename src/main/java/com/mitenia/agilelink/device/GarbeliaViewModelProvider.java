/*
 * Builds the Garbelia view models and their card view holders for the device list.
 * viewModelForDevice chooses a softener, purifier or generic view model from the device's OEM
 * model string. The chosen model's getItemViewType then selects which holder viewHolderForViewType
 * inflates. getSupportedDeviceClasses names the three view model classes this provider can build.
 */
package com.mitenia.agilelink.device;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.UIConfig;
import com.mitenia.agilelink.framework.ViewModel;
import com.mitenia.agilelink.framework.ViewModelProvider;
import com.mitenia.aylasdk.AylaDevice;

import java.util.ArrayList;
import java.util.List;

public class GarbeliaViewModelProvider extends ViewModelProvider {
    private static final String LOG_TAG = "Cul-ViewModelProvider";

    /**
     * Enumeration of the item view types associated with each view model
     */
     static final int ITEM_VIEW_TYPE_GENERIC_DEVICE      = 0;
     static final int ITEM_VIEW_TYPE_GARBELIA_DEVICE     = 1;

     // Oem model names
    public static final String DEVICE_DEV_GARBELIA_WATER_SOFTENER          = "01030728-DEV";
    public static final String DEVICE_PROD_GARBELIA_WATER_SOFTENER         = "01030728-PROD";
    public static final String DEVICE_DEV_GARBELIA_WATER_PURIFIER          = "01033039-DEV";
    public static final String DEVICE_PROD_GARBELIA_WATER_PURIFIER         = "01033039-PROD";

    @Override
    public ViewModel viewModelForDevice(AylaDevice device) {
        GarbeliaGenericDevice viewModel;
        String model = device.getOemModel();

        // A missing or unrecognized OEM model still yields a GarbeliaGenericDevice, so this never
        // returns null.
        if (null == model) {
            Log.e(LOG_TAG, "viewModelForDevice: No oemModel set on device: " + device+
                    ", returning garbelia generic device");
            viewModel = new GarbeliaGenericDevice(device);
        }
        else if (model.equals(DEVICE_DEV_GARBELIA_WATER_SOFTENER) || (model.equals(DEVICE_PROD_GARBELIA_WATER_SOFTENER))) {
            Log.w(LOG_TAG, "viewModelForDevice: returning garbelia softener device: "+device);
            viewModel = new GarbeliaSoftenerDevice(device);
        }
        else if (model.equals(DEVICE_DEV_GARBELIA_WATER_PURIFIER) || (model.equals(DEVICE_PROD_GARBELIA_WATER_PURIFIER))) {
            Log.w(LOG_TAG, "viewModelForDevice: returning garbelia purifier device: "+device);
            viewModel = new GarbeliaPurifierDevice(device);
        }
        else {
            Log.e(LOG_TAG, "viewModelForDevice: could not identify this device: "+device+
                    ", returning garbelia generic device");
            viewModel = new GarbeliaGenericDevice(device);
        }
        return viewModel;
    }

    public RecyclerView.ViewHolder viewHolderForViewType(ViewGroup parent, int viewType) {
        // A viewType matching no case leaves this null, and null is returned.
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        int resourceID;

        // The list style is read from the global UI config on every call, so a change of style
        // affects holders created after it.
        UIConfig.ListStyle style = MainActivity.getUIConfig()._listStyle;

        switch (viewType) {
            case ITEM_VIEW_TYPE_GENERIC_DEVICE:
                // The generic card follows the configured list style, while the Garbelia card uses
                // one layout for every style.
                if (style == UIConfig.ListStyle.Grid) {
                    resourceID = R.layout.cardview_generic_device_grid;
                } else if (style == UIConfig.ListStyle.ExpandingList) {
                    resourceID = R.layout.cardview_generic_device_expandable;
                } else {
                    resourceID = R.layout.cardview_generic_device;
                }
                // attachToRoot is false because the RecyclerView attaches the holder's view
                // itself.
                v = LayoutInflater.from(parent.getContext()).inflate(resourceID, parent, false);
                viewHolder =  new GenericDeviceViewHolder(v);
                break;
            // One layout for the Garbelia card, whatever the list style.
            case ITEM_VIEW_TYPE_GARBELIA_DEVICE:
                resourceID = R.layout.cardview_garbelia_device;
                v = LayoutInflater.from(parent.getContext()).inflate(resourceID, parent, false);
                viewHolder = new GarbeliaDeviceViewHolder(v);
                break;
        }
        return viewHolder;
    }

    public List<Class<? extends ViewModel>> getSupportedDeviceClasses() {
        // The same three classes that viewModelForDevice can construct.
        List<Class<? extends ViewModel>> list = new ArrayList<>();
        list.add(GarbeliaGenericDevice.class);
        list.add(GarbeliaSoftenerDevice.class);
        list.add(GarbeliaPurifierDevice.class);
        return list;
    }
}
