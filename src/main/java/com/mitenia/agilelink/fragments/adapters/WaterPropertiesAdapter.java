/*
 * Turns each list entry, a "name,value" string, into a row that shows a water property's name, its
 * level with per-liter units, an on/off control and an edit button. getView splits the entry,
 * picks units from the name and attaches listeners that send levels through the GarbeliaDataModel
 * singleton, keyed by MainActivity's device key. It then sizes the views from MainActivity's
 * screen dimensions and sets the control's checked state to match the level. The shared flag
 * _ignoreInternalChanges stops those programmatic setChecked calls from being handled as user
 * actions. Levels are sent as integers scaled by ten.
 */
package com.mitenia.agilelink.fragments.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.model.GarbeliaDataModel;

import java.util.List;
import java.util.Locale;

/**
 * Row adapter over the raw "name,value" strings; getItem(position) returns the entry that getView
 * parses.
 */
public class WaterPropertiesAdapter extends ArrayAdapter<String> {
    private final static String LOG_TAG = "Cul-WaterPropAdapter";

    /**
     * Each scale constant is a fraction of MainActivity's screen height or width, and the product
     * is truncated to int pixels; for example 0.0815 * 1920 = 156.48 gives a 156 px row height.
     */
    private static final Double WATER_PROPERTY_TOGGLE_HEIGHT_SCALE = 0.0815;    // 8.15% of screen height
    private static final Double WATER_PROPERTY_EDIT_HEIGHT_SCALE = 0.0815;    // 8.15% of screen height

    private static final Double WATER_PROPERTY_NAME_LEFT_MARGIN_SCALE = 0.0483;    // 4.83% of screen width

    private static final Double WATER_PROPERTY_VALUE_LEFT_MARGIN_SCALE = 0.06280000000000001;    // 6.28% of screen width

    private static final Double WATER_PROPERTY_TOGGLE_BUTTON_WIDTH_SCALE = 0.14980000000000002;    // 14.98% of screen width
    private static final Double WATER_PROPERTY_TOGGLE_BUTTON_RIGHT_MARGIN_SCALE = 0.0483;    // 4.83% of screen width

    private static final Double WATER_PROPERTY_EDIT_BUTTON_WIDTH_SCALE = 0.14980000000000002;    // 14.98% of screen width
    private static final Double WATER_PROPERTY_EDIT_BUTTON_RIGHT_MARGIN_SCALE = 0.0483;    // 4.83% of screen width
    private static final Double WATER_PROPERTY_EDIT_BUTTON_HEIGHT_SCALE = 0.0408;    // 4.08% of screen height

    /**
     * Raised around the setChecked calls at the end of getView so that the check-change listeners
     * skip those changes: no edit-section toggling and no update sent.
     */
    private boolean _ignoreInternalChanges;

        /**
         * SDK level read once per adapter; getView uses it to show the Switch on API 21 and up and
         * the ToggleButton below that.
         */
        private int _currentApiVersion = android.os.Build.VERSION.SDK_INT;

        public WaterPropertiesAdapter(Context context, List<String> waterProperties) {
            // The list given here is the adapter's backing data; getView replaces the default
            // binding with its own row.
            super(context, R.layout.garbelia_water_property_item, R.id.garbelia_water_property_item, waterProperties);
        }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is; all listeners, sizes and texts below are set again on
        // each bind, so no state from the previous entry remains.
        if (v == null) {
            LayoutInflater inf = LayoutInflater.from(getContext());
            v = inf.inflate(R.layout.garbelia_water_property_item, null);
        }
        // Grab any useful info for later
        String waterPropertyName;
        try {
            // The text before the first comma is the name, for example "lead,12.5" gives "lead"; a
            // null entry throws NullPointerException here, and the resource fallback name is used.
            waterPropertyName = getItem(position).split(",")[0];
        } catch (NullPointerException npe) {
            waterPropertyName = getContext().getString(R.string.health_unknown_contaminant_name);
        }
        String waterPropertyValue;
        try {
            // The text after the first comma is the level, "12.5" in the example; a null entry
            // falls back to the resource value text in the same way.
            waterPropertyValue = getItem(position).split(",")[1];
        } catch (NullPointerException npe) {
            waterPropertyValue = getContext().getString(R.string.health_unknown_contaminant_value);
        }
        String waterPropertyLevelUnitsPerLiter = "";

        if (waterPropertyName != null) {
            // Chooses the unit text from the name: arsenic, chromium, lead and voc get micrograms
            // per liter, and every other name, listed or not, gets milligrams per liter.
            switch (waterPropertyName) {
                case "arsenic":// micrograms per liter units
                case "chromium":
                case "lead":
                case "voc":
                    getContext().getString(R.string.health_contaminant_ug_units);
                    waterPropertyLevelUnitsPerLiter = getContext().getString(R.string.water_prop_micrograms_per_liter_text);
                    break;
                case "chlorine":    // milligrams per liter units
                case "chloramine":
                case "copper":
                case "fluoride":
                case "nitrates":
                case "nitrites":
                case "tds":
                    getContext().getString(R.string.health_contaminant_mg_units);
                    waterPropertyLevelUnitsPerLiter = getContext().getString(R.string.water_prop_milligrams_per_liter_text);
                    break;
                default:
                    getContext().getString(R.string.health_contaminant_mg_units);
                    waterPropertyLevelUnitsPerLiter = getContext().getString(R.string.water_prop_milligrams_per_liter_text);
                    break;
            }

            // Final copies so that the anonymous listeners below can capture this row's name and
            // value.
            final String finalWaterPropertyName = waterPropertyName;
            final String finalWaterPropertyValue = waterPropertyValue;

            // Singleton model that the listeners use to send level updates; each listener checks
            // it for null before use.
            GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();

            // For pretty text
            AssetManager am = getContext().getAssets();
            // Both typefaces are loaded from the app's assets folder on each getView call.
            Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            Typeface oswald_bold = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Bold.ttf"));

            final RelativeLayout rlWaterPropertyToggle = (RelativeLayout) v.findViewById(R.id.rlWaterPropertyToggle);
            final RelativeLayout rlWaterPropertyEdit = (RelativeLayout) v.findViewById(R.id.rlWaterPropertyEdit);
            TextView tvWaterPropertyName = (TextView) v.findViewById(R.id.tvWaterPropertyName);
            ToggleButton tbWaterPropertyToggle = (ToggleButton) v.findViewById(R.id.tbWaterPropertyToggle);
            // Setting the listener here replaces any one left on a recycled view, so the captured
            // name and value always belong to the entry being bound now.
            tbWaterPropertyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!_ignoreInternalChanges) {
                        // Checking shows the edit section and unchecking hides it; only unchecking
                        // goes on to send an update.
                        rlWaterPropertyEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        if (!isChecked) {
                            // Turning off is a convenient way to set property level to 0
                            if ((dataModel != null) && (MainActivity.have_deviceKey())) {
                                // Switching off sends level 0 unless the row already shows the
                                // null-value placeholder, so properties with no value are not
                                // written.
                                if (!finalWaterPropertyValue.equals(getContext().getString(R.string.water_prop_null_value_text))) {
                                    dataModel.updateProperty(MainActivity.get_deviceKey(),
                                            finalWaterPropertyName, 0);
                                }
                            } else {
                                // No model or no device key means the change cannot be sent, and
                                // the user gets a toast instead.
                                MainActivity.showToast(getContext().getString(R.string.water_prop_unable_to_update_msg_text));
                            }
                        }
                    }
                }
            });
            Switch swWaterPropertySwitch = (Switch) v.findViewById(R.id.swWaterPropertySwitch);
            // Same behavior as the ToggleButton listener, for the Switch shown on API 21 and up.
            swWaterPropertySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!_ignoreInternalChanges) {
                        rlWaterPropertyEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        if (!isChecked) {
                            // Turning off is a convenient way to set property level to 0
                            if ((dataModel != null) && (MainActivity.have_deviceKey())) {
                                if (!finalWaterPropertyValue.equals(getContext().getString(R.string.water_prop_null_value_text))) {
                                    dataModel.updateProperty(MainActivity.get_deviceKey(),
                                            finalWaterPropertyName, 0);
                                }
                            } else {
                                MainActivity.showToast(getContext().getString(R.string.water_prop_unable_to_update_msg_text));
                            }
                        }
                    }
                }
            });
            TextView tvWaterPropertyValue = (TextView) v.findViewById(R.id.tvWaterPropertyValue);
            Button btnEditValue = (Button) v.findViewById(R.id.btnEditValue);
            final String waterPropertyUnits = waterPropertyLevelUnitsPerLiter;
            btnEditValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w(LOG_TAG, "onClick: edit button for " + finalWaterPropertyName);
                    // Makes a title-case name for the dialog title, for example "arsenic" becomes
                    // "Arsenic".
                    String waterPropertyNameInTitle = finalWaterPropertyName.substring(0,1).toUpperCase() +
                                                      finalWaterPropertyName.substring(1).toLowerCase();
                    String titleStr = getContext().getString(R.string.water_prop_enter_level_title_text, waterPropertyNameInTitle);
                    // The message ends with the row's unit text so that the user knows which scale
                    // to type in.
                    String msgStr = getContext().getString(R.string.water_prop_enter_level_msg_text, finalWaterPropertyName) + " " +
                                    waterPropertyUnits + ".";
                    String hintStr = getContext().getString(R.string.water_prop_enter_level_hint_text);
                    // The dialog opens with the current level filled in, or empty when the row
                    // shows the placeholder.
                    String preSelectedStr = finalWaterPropertyValue;
                    if (finalWaterPropertyValue.equals(getContext().getString(R.string.water_prop_null_value_text))) {
                        preSelectedStr = "";
                    }
                    MainActivity.getInstance().showAlertDialogWithInput(titleStr,
                                                                        msgStr,
                                                                        preSelectedStr,
                                                                        false,
                                                                        MainActivity.AlertDialogButtons.both,
                                                                        "",
                                                                        "",
                                                                        hintStr,
                                                                        new MainActivity.showAlertDialogWithInputListener() {
                                                                            @Override
                                                                            public void onPositiveButtonClicked(String input_value) {
                                                                                // Blank or whitespace-only input gets its own toast
                                                                                // and is not parsed.
                                                                                if (input_value.trim().isEmpty()) {
                                                                                    MainActivity.showToast(getContext().getString(R.string.water_prop_no_value_entered_msg_text));
                                                                                } else if ((parseLevelOrZero(input_value) * 10) < 1) {
                                                                                    Log.e(LOG_TAG, "onPositiveButtonClicked: invalid input value " + input_value);
                                                                                    MainActivity.showToast(getContext().getString(R.string.water_prop_invalid_value_msg_text));
                                                                                } else {
                                                                                    Log.w(LOG_TAG, "onPositiveButtonClicked: input value " + input_value);
                                                                                    // Value is sent as integer x10, eg, 41.7 is value 417
                                                                                    if ((dataModel != null) && (MainActivity.have_deviceKey())) {
                                                                                        // The level goes out as a rounded int of ten times
                                                                                        // the input: "41.7" gives 417, and "2.35" gives
                                                                                        // 23.5, which rounds to 24.
                                                                                        dataModel.updateProperty(MainActivity.get_deviceKey(),
                                                                                                finalWaterPropertyName,
                                                                                                Math.round((Float.valueOf(input_value) * 10)));
                                                                                    } else {
                                                                                        MainActivity.showToast(getContext().getString(R.string.water_prop_unable_to_update_msg_text));
                                                                                    }
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onNegativeButtonClicked() {
                                                                                // Nothing to do here
                                                                                Log.w(LOG_TAG, "onNegativeButtonClicked:");
                                                                            }
                                                                        });
                }
            });

            // For API < 21 use old "toggle button", else use "switch"
            if (_currentApiVersion < 21) {
                // Only one of the two controls is shown, and it is brought to the front so that it
                // gets touches over the overlapping one.
                swWaterPropertySwitch.setVisibility(View.GONE);
                tbWaterPropertyToggle.setVisibility(View.VISIBLE);
                tbWaterPropertyToggle.bringToFront();
            } else {
                swWaterPropertySwitch.setVisibility(View.VISIBLE);
                tbWaterPropertyToggle.setVisibility(View.GONE);
                swWaterPropertySwitch.bringToFront();
            }

            // Rubik for the name and the button, Oswald Bold for the level value.
            tvWaterPropertyName.setTypeface(rubik_reg);
            tvWaterPropertyValue.setTypeface(oswald_bold);
            btnEditValue.setTypeface(rubik_reg);

            // The cast requires both row sections to sit directly inside a LinearLayout in the
            // item layout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlWaterPropertyToggle.getLayoutParams();
            lp.height = (int) (WATER_PROPERTY_TOGGLE_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
            rlWaterPropertyToggle.setLayoutParams(lp);

            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rlWaterPropertyEdit.getLayoutParams();
            lp1.height = (int) (WATER_PROPERTY_EDIT_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
            rlWaterPropertyEdit.setLayoutParams(lp1);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) tvWaterPropertyName.getLayoutParams();
            // With a 1080 px wide screen the name margin is (int) 52.164 = 52 px.
            rlp.leftMargin = (int) (WATER_PROPERTY_NAME_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
            tvWaterPropertyName.setLayoutParams(rlp);

            RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) tbWaterPropertyToggle.getLayoutParams();
            // Both controls get the same right margin, so the layout stays the same whichever one
            // is shown.
            rlp1.rightMargin = (int) (WATER_PROPERTY_TOGGLE_BUTTON_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
            tbWaterPropertyToggle.setLayoutParams(rlp1);
            RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) swWaterPropertySwitch.getLayoutParams();
            rlp2.rightMargin = (int) (WATER_PROPERTY_TOGGLE_BUTTON_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
            swWaterPropertySwitch.setLayoutParams(rlp2);

            RelativeLayout.LayoutParams rlp3 = (RelativeLayout.LayoutParams) tvWaterPropertyValue.getLayoutParams();
            // With a 1080 px wide screen the value margin is (int) 67.824 = 67 px.
            rlp3.leftMargin = (int) ((WATER_PROPERTY_VALUE_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth()));
            tvWaterPropertyValue.setLayoutParams(rlp3);

            RelativeLayout.LayoutParams rlp4 = (RelativeLayout.LayoutParams) btnEditValue.getLayoutParams();
            // With a 1920 by 1080 screen the edit button comes out 78 px high and 161 px wide.
            rlp4.height = (int) (WATER_PROPERTY_EDIT_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
            rlp4.width = (int) (WATER_PROPERTY_EDIT_BUTTON_WIDTH_SCALE * MainActivity.get_deviceScreenWidth());
            // The button's left margin uses the same 4.83% width fraction as the other margins, 52
            // px on a 1080 px screen.
            rlp4.leftMargin = (int) (WATER_PROPERTY_EDIT_BUTTON_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
            btnEditValue.setLayoutParams(rlp4);

            tvWaterPropertyName.setText(waterPropertyName);
            // The placeholder is shown bare; a real level gets its units appended, for example
            // "12.5" followed by the micrograms text.
            if (waterPropertyValue.equals(getContext().getString(R.string.water_prop_null_value_text))) {
                tvWaterPropertyValue.setText(getContext().getString(R.string.water_prop_null_value_text));
            } else {
                tvWaterPropertyValue.setText(String.format("%s %s", waterPropertyValue, waterPropertyLevelUnitsPerLiter));
            }
            // The placeholder or a level not above zero, for example "0", leaves the control off
            // and the edit section hidden; any positive level turns it on and shows the section.
            if (waterPropertyValue.equals(getContext().getString(R.string.water_prop_null_value_text)) ||
                    !(Float.valueOf(waterPropertyValue) > 0)) {
                rlWaterPropertyEdit.setVisibility(View.GONE);
                // The flag is raised only around the setChecked calls, so that these state changes
                // send nothing to the model.
                _ignoreInternalChanges = true;
                tbWaterPropertyToggle.setChecked(false);
                swWaterPropertySwitch.setChecked(false);
                _ignoreInternalChanges = false;
            } else {
                _ignoreInternalChanges = true;
                tbWaterPropertyToggle.setChecked(true);
                swWaterPropertySwitch.setChecked(true);
                _ignoreInternalChanges = false;
                rlWaterPropertyEdit.setVisibility(View.VISIBLE);
            }
        }
        // A row whose name is null is returned inflated but not bound.
        return v;
    }

    /**
     * Parses an entered level, returning 0 when the text is not a number so it counts as invalid.
     */
    private static float parseLevelOrZero(String value) {
        // Any text that Float cannot parse returns 0f, which the caller's less-than-0.1 check then
        // rejects.
        try {
            return Float.valueOf(value);
        } catch (NumberFormatException nfe) {
            return 0f;
        }
    }
}
