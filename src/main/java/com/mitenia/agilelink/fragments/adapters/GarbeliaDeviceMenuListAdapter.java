/*
 * Renders a list of devices, each row showing the device's friendly name in the Rubik font and one
 * of three icons. The icon is chosen from the device's OEM model string. getView reuses or
 * inflates the row, binds the name, then sets the visibility of all three icons so that exactly
 * one is shown.
 */
package com.mitenia.agilelink.fragments.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.aylasdk.AylaDevice;

import java.util.List;
import java.util.Locale;

/**
 * Custom adapter for the device menu list. Will set the fonts
 */

public class GarbeliaDeviceMenuListAdapter  extends ArrayAdapter<AylaDevice> {
    /* ==============================================================================
     * METHODS
     * ==============================================================================
     */
    public GarbeliaDeviceMenuListAdapter(Context context, List<AylaDevice> devices) {
        super(context, R.layout.garbelia_unit_menu_item, devices);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inf = LayoutInflater.from(getContext());
            v = inf.inflate(R.layout.garbelia_unit_menu_item, null);
        }

        // A null item skips all binding, so a recycled row keeps the previous device's name and
        // icons.
        AylaDevice device = getItem(position);
        if (device != null) {

            AssetManager am = getContext().getAssets();
            Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

            TextView tvDeviceName = (TextView) v.findViewById(R.id.tvDeviceName);
            ImageView ivSaltIcon = (ImageView) v.findViewById(R.id.ivSalt);
            ImageView ivWaterIcon = (ImageView) v.findViewById(R.id.ivWater);
            ImageView ivUnknownIcon = (ImageView) v.findViewById(R.id.ivUnknown);


            tvDeviceName.setText(device.getFriendlyName());
            tvDeviceName.setTypeface(rubik_reg);

            // There are two model strings, each in a DEV and a PROD form. The 01030728 ones show
            // the salt icon and the 01033039 ones show the water icon. Any other value, such as
            // "01030728-TEST", shows the unknown icon.
            String model = device.getOemModel();
            if (model != null && !model.isEmpty()) {
                switch (model) {
                    case "01030728-DEV":
                    case "01030728-PROD":
                        // Every branch sets all three icons, because a recycled row may still show
                        // another model's icon.
                        ivSaltIcon.setVisibility(View.VISIBLE);
                        ivWaterIcon.setVisibility(View.GONE);
                        ivUnknownIcon.setVisibility(View.GONE);
                        break;
                    case "01033039-DEV":
                    case "01033039-PROD":
                        ivSaltIcon.setVisibility(View.GONE);
                        ivWaterIcon.setVisibility(View.VISIBLE);
                        ivUnknownIcon.setVisibility(View.GONE);
                        break;
                    default:
                        ivSaltIcon.setVisibility(View.GONE);
                        ivWaterIcon.setVisibility(View.GONE);
                        ivUnknownIcon.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                ivSaltIcon.setVisibility(View.GONE);
                ivWaterIcon.setVisibility(View.GONE);
                ivUnknownIcon.setVisibility(View.VISIBLE);
            }

        }

        return v;
    }
}
