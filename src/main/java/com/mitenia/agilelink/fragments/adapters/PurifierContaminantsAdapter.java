/*
 * Binds items of the form "name,value" into contaminant rows. getView splits the string into a
 * name and a value and falls back to localized "unknown" texts when a part is missing. It then
 * fills the name, a formatted info message, the value and a unit label chosen from the name. It
 * applies the Rubik and Oswald fonts and scales the margins of the two row containers from
 * MainActivity's screen width and height.
 */
package com.mitenia.agilelink.fragments.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.util.List;
import java.util.Locale;

public class PurifierContaminantsAdapter extends ArrayAdapter<String> {
    /* ==============================================================================
     * CONSTANTS
     * ==============================================================================
     */
    /* Size variables */
    private static final Double CONTAMINANT_INFO_TOP_MARGIN_SCALE           = 0.0217;
    private static final Double CONTAMINANT_INFO_BOTTOM_MARGIN_SCALE        = 0.0217;
    private static final Double CONTAMINANT_INFO_LEFT_MARGIN_SCALE          = 0.0483;
    private static final Double CONTAMINANT_INFO_WIDTH_MARGIN_SCALE         = 0.5604;

    /**
     * Applied as the left margin of the value container. On a 1080-px wide screen this gives about
     * 52 px.
     */
    private static final Double CONTAMINANT_VALUE_RIGHT_MARGIN_SCALE        = 0.0483;

    /**
     * Applied as the bottom margin of the value container: 0.0245×1920 ≈ 47 px.
     */
    private static final Double CONTAMINANT_UNITS_BOTTOM_MARGIN_SCALE        = 0.0245;

    /* ==============================================================================
     * METHODS
     * ==============================================================================
     */
    public PurifierContaminantsAdapter(Context context, List<String> contaminants) {
        super(context, R.layout.garbelia_purifier_contaminant_item, R.id.garbelia_purifier_contaminant_item, contaminants);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inf = LayoutInflater.from(getContext());
            v = inf.inflate(R.layout.garbelia_purifier_contaminant_item, null);
        }

        String contaminantName;
        String contaminantValue;

        // "lead,3.2" yields the name "lead" and the value "3.2". A null item throws a
        // NullPointerException and gets both fallback texts. "lead" with no comma keeps the name
        // but its index 1 is out of bounds, so the value falls back. Fields after the second comma
        // are ignored, and spaces are kept, so "lead, 3" gives " 3".
        try {
            contaminantName = getItem(position).split(",")[0];
        } catch (NullPointerException e) {
            contaminantName = getContext().getString(R.string.health_unknown_contaminant_name);
        }

        try {
            contaminantValue = getItem(position).split(",")[1];
        }catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            contaminantValue = getContext().getString(R.string.health_unknown_contaminant_value);
        }

        if (contaminantName != null) {

            AssetManager am = getContext().getAssets();
            Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            Typeface oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

            LinearLayout llContaminantInfo = (LinearLayout) v.findViewById(R.id.llContaminantInfo);
            LinearLayout llContaminantValue = (LinearLayout) v.findViewById(R.id.llContaminantValue);

            TextView tvContaminantName = (TextView) v.findViewById(R.id.tvContaminantName);
            TextView tvContaminantInfo = (TextView) v.findViewById(R.id.tvContaminantInfo);

            TextView tvContaminantValue = (TextView) v.findViewById(R.id.tvContaminantValue);
            TextView tvContaminantUnits = (TextView) v.findViewById(R.id.tvContaminantUnits);


            //setting the contaminant name, base info, value and units
            tvContaminantName.setText(contaminantName);
            // The name is substituted into the base message format.
            tvContaminantInfo.setText(getContext().getString(R.string.health_contaminant_base_msg, contaminantName
            ));
            tvContaminantValue.setText(contaminantValue);

            // Matching is exact and case-sensitive. "lead" shows µg-based units, but "Lead",
            // unknown names and the fallback name all fall to the default mg units.
            switch (contaminantName) {
                case "nitrites":
                case "nitrates":
                case "chlorine":
                case "fluoride":
                case "copper":
                case "tds":
                case "chloramine":
                    tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_mg_units));
                    break;
                case "arsenic":
                case "lead":
                case "chromium":
                case "voc":
                    tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_ug_units));
                    break;

                default:
                    tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_mg_units));
                    break;
            }

            tvContaminantName.setTypeface(rubik_reg);
            tvContaminantInfo.setTypeface(rubik_reg);
            tvContaminantValue.setTypeface(oswald_reg);
            tvContaminantUnits.setTypeface(rubik_reg);

            // The casts require both containers to sit directly in a RelativeLayout. The int casts
            // truncate the scaled sizes toward zero.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContaminantInfo.getLayoutParams();
            layoutParams.leftMargin = (int) (CONTAMINANT_INFO_LEFT_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenWidth());
            layoutParams.topMargin  = (int) (CONTAMINANT_INFO_TOP_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenHeight());
            layoutParams.bottomMargin = (int) (CONTAMINANT_INFO_BOTTOM_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenHeight());
            layoutParams.width =  (int) (CONTAMINANT_INFO_WIDTH_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenWidth());
            llContaminantInfo.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) llContaminantValue.getLayoutParams();
            layoutParams1.leftMargin  = (int) (CONTAMINANT_VALUE_RIGHT_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenWidth());
            layoutParams1.bottomMargin = (int) (CONTAMINANT_UNITS_BOTTOM_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenHeight());
            llContaminantValue.setLayoutParams(layoutParams1);
        }
        return v;
    }
}
