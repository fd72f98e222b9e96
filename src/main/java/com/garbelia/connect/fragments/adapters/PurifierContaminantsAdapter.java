/*
 * Lists contaminant names and, for each one, shows a display name, an info message, a value looked
 * up by name in the supplied map, and a units label. Fonts come from the assets and margins from
 * the screen size. Rows are recycled through convertView, and every field of a non-null item is
 * rewritten, so no stale content remains.
 */
package com.garbelia.connect.fragments.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurifierContaminantsAdapter extends ArrayAdapter<String> {

    // Contaminant item sizing.
    private static final Double CONTAMINANT_INFO_TOP_MARGIN_SCALE = 0.0217;
    /**
     * Bottom equals top, so the info block gets the same padding above and below; 1920 px tall
     * gives 1920 * 0.0217 = 41.7, truncated to 41 px.
     */
    private static final Double CONTAMINANT_INFO_BOTTOM_MARGIN_SCALE = CONTAMINANT_INFO_TOP_MARGIN_SCALE;
    private static final Double CONTAMINANT_INFO_LEFT_MARGIN_SCALE = 0.0483;
    private static final Double CONTAMINANT_INFO_WIDTH_MARGIN_SCALE = 0.5604;
    private static final Double CONTAMINANT_VALUE_RIGHT_MARGIN_SCALE = CONTAMINANT_INFO_LEFT_MARGIN_SCALE;
    private static final Double CONTAMINANT_UNITS_BOTTOM_MARGIN_SCALE = 0.0245;

    /**
     * Keyed by the same strings as the list items; a missing key yields null, which setText shows
     * as empty text.
     */
    private Map<String, String> attributeDisplayNameToValueMap;

    public PurifierContaminantsAdapter(Context context, List<String> healthContaminants, Map<String, String> attributeDisplayNameToValueMap) {
        // The layout and text view ids go to ArrayAdapter, but getView binds every field itself.
        super(context, R.layout.garbelia_purifier_contaminant_item, R.id.garbelia_purifier_contaminant_item, healthContaminants);
        this.attributeDisplayNameToValueMap = attributeDisplayNameToValueMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View deviceActionView;

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            deviceActionView = layoutInflater.inflate(R.layout.garbelia_purifier_contaminant_item, null);
        } else {
            deviceActionView = convertView;
        }

        String healthContaminantName = getItem(position);
        // The lookup runs before the null check below.
        String healthContaminantValue = attributeDisplayNameToValueMap.get(healthContaminantName);

        // A null item skips all binding, and the view is returned as it was.
        if (healthContaminantName != null) {

            AssetManager assetManager = getContext().getAssets();
            Typeface robotoFont = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            Typeface oswaldFont = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

            LinearLayout llContaminantInfo = deviceActionView.findViewById(R.id.llContaminantInfo);
            LinearLayout llContaminantValue = deviceActionView.findViewById(R.id.llContaminantValue);
            TextView tvContaminantName = deviceActionView.findViewById(R.id.tvContaminantName);
            TextView tvContaminantInfo = deviceActionView.findViewById(R.id.tvContaminantInfo);
            TextView tvContaminantValue = deviceActionView.findViewById(R.id.tvContaminantValue);
            TextView tvContaminantUnits = deviceActionView.findViewById(R.id.tvContaminantUnits);
            // Underscores display as slashes, so "a_b" shows as "a/b"; the info message below
            // receives the raw name with its underscores.
            tvContaminantName.setText(healthContaminantName.replace('_', '/'));
            // The name fills the placeholder of the base message string.
            tvContaminantInfo.setText(getContext().getString(R.string.health_contaminant_base_msg, healthContaminantName));
            tvContaminantValue.setText(healthContaminantValue);

            // Picks the microgram or milligram label by name, with any unlisted name falling to
            // milligrams.
            switch (healthContaminantName) {
                case "arsenic":
                case "lead":
                case "voc":
                case "chromium":
                    tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_ug_units));
                    break;
                case "tds":
                case "chlorine":
                case "chloramine":
                case "fluoride":
                case "nitrates":
                case "nitrites":
                case "copper":
                    tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_mg_units));
                    break;
                default:
                    tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_mg_units));
            }

            // Set the default for all contaminants.
            tvContaminantUnits.setText(getContext().getString(R.string.health_contaminant_mg_units));

            // Rubik is used for the text fields and Oswald for the numeric value.
            tvContaminantName.setTypeface(robotoFont);
            tvContaminantInfo.setTypeface(robotoFont);
            tvContaminantValue.setTypeface(oswaldFont);
            tvContaminantUnits.setTypeface(robotoFont);

            int screenHeight = ScreenHelperKt.screenHeight();
            int screenWidth = ScreenHelperKt.screenWidth();
            RelativeLayout.LayoutParams contaminantInfoLayout = (RelativeLayout.LayoutParams)llContaminantInfo.getLayoutParams();
            // On a 1080 px wide screen the left margin is 52 px and the info width is 1080 *
            // 0.5604 = 605.2, giving 605 px.
            contaminantInfoLayout.leftMargin = (int)((double)screenWidth * CONTAMINANT_INFO_LEFT_MARGIN_SCALE);
            contaminantInfoLayout.topMargin = (int)((double)screenHeight * CONTAMINANT_INFO_TOP_MARGIN_SCALE);
            contaminantInfoLayout.bottomMargin = (int)((double)screenHeight * CONTAMINANT_INFO_BOTTOM_MARGIN_SCALE);
            contaminantInfoLayout.width = (int)((double)screenWidth * CONTAMINANT_INFO_WIDTH_MARGIN_SCALE);
            llContaminantInfo.setLayoutParams(contaminantInfoLayout);

            RelativeLayout.LayoutParams contaminantValueLayout = (RelativeLayout.LayoutParams)llContaminantValue.getLayoutParams();
            // Applied as the value block's left margin with the same 0.0483 width inset; the
            // bottom margin on a 1920 px tall screen is 1920 * 0.0245 = 47.0, giving 47 px.
            contaminantValueLayout.leftMargin = (int)((double)screenWidth * CONTAMINANT_VALUE_RIGHT_MARGIN_SCALE);
            contaminantValueLayout.bottomMargin = (int)((double)screenHeight * CONTAMINANT_UNITS_BOTTOM_MARGIN_SCALE);
            llContaminantValue.setLayoutParams(contaminantValueLayout);
        }

        return deviceActionView;
    }
}
