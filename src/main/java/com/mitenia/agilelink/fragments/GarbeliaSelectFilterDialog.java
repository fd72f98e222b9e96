/*
 * Shows a bottom-anchored dialog with three system model buttons and a cancel button, and reports
 * the chosen model to a listener. newInstance must be called first: it stores the listener in a
 * static field that every instance reads, so creating a second dialog replaces the callback for
 * the first. onCreateView gives each button a font and a height scaled from the screen, and routes
 * all their clicks to onClick. onClick maps the button id to a FilterSystemModelType, calls the
 * listener for any value other than NOT_SET, and then dismisses. While MainActivity reports its
 * drawer menu open, clicks are ignored and the dialog stays open.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.util.Locale;

/**
 * The purpose of this dialog is to provide the user the ability to select the system model of the filter. It displays an
 * item list of the available models...Aqua-Cleer RO Carbon Filter; AquaCleer RO Total System and AC30 Good Water
 * Machine. It will not have an OK button. Seletion will
 * be made by clicking the corresponding item in the list. Picking non system model list items will cause a no-op
 */
public class GarbeliaSelectFilterDialog extends DialogFragment implements View.OnClickListener
{
    private static final String LOG_TAG = "Cul-SelectFilterDialog";

    // declare scale factors
    private static final Double SELECT_SYSTEM_MODEL_BUTTON_HEIGHT_SCALE = 0.0774;


    /**
     * NOT_SET covers both the cancel button and any unrecognized view id, and onClick never passes
     * it to the listener.
     */
    public enum FilterSystemModelType { AQUA_CLEAR_RO_CARBON, AQUA_CLEAR_RO_TOTAL, AC30_GOOD_WATER_MACHINE, NOT_SET }

    /**
     * Receives one of the three model values after the user taps the matching button.
     */
    public interface OnFilterModelSelectedListener
    {
        public void onFilterModelSelected(FilterSystemModelType fsmt);
    }
    /**
     * Static, so the value outlives any single dialog and is shared by all instances; each
     * newInstance call overwrites it.
     */
    private static OnFilterModelSelectedListener _onFilterModelSelectedListener;


    public static GarbeliaSelectFilterDialog newInstance(@NonNull OnFilterModelSelectedListener onFilterModelSelectedListener) {
        // initialize the callback listener
        _onFilterModelSelectedListener = onFilterModelSelectedListener;

        GarbeliaSelectFilterDialog fragment = new GarbeliaSelectFilterDialog();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.garbelia_dialog_select_filter, container);

        // get emphasized font
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // The font is loaded from the assets folder at fonts/Rubik-Regular.ttf each time the view
        // is created, and then shared by all four buttons.
        Typeface rubik_reg = Typeface.createFromAsset(am,
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // manually scale all system model buttons based on a given scale factor
        Button btnAquaCleerRoCarbon = (Button) view.findViewById(R.id.btnAquaCleerRoCarbon);
        btnAquaCleerRoCarbon.setTypeface(rubik_reg);
        // The cast requires each button's parent in the layout to be a LinearLayout; any other
        // parent throws a ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnAquaCleerRoCarbon.getLayoutParams();
        // Height is the scale factor times the screen height from MainActivity, rounded to the
        // nearest pixel. For example, 0.0774 × 1920 = 148.608, which becomes 149.
        layoutParams.height = (int)Math.round(SELECT_SYSTEM_MODEL_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        btnAquaCleerRoCarbon.setLayoutParams(layoutParams);
        // All four buttons share this dialog as their click listener, so onClick tells them apart
        // by view id.
        btnAquaCleerRoCarbon.setOnClickListener(this);

        Button btnAquaCleerRoTotal = (Button) view.findViewById(R.id.btnAquaCleerRoTotal);
        btnAquaCleerRoTotal.setTypeface(rubik_reg);
        layoutParams = (LinearLayout.LayoutParams) btnAquaCleerRoTotal.getLayoutParams();
        layoutParams.height = (int)Math.round(SELECT_SYSTEM_MODEL_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        btnAquaCleerRoTotal.setLayoutParams(layoutParams);
        btnAquaCleerRoTotal.setOnClickListener(this);

        Button btnAC30GoodWaterMachine = (Button) view.findViewById(R.id.btnAC30GoodWaterMachine);
        btnAC30GoodWaterMachine.setTypeface(rubik_reg);
        layoutParams = (LinearLayout.LayoutParams) btnAC30GoodWaterMachine.getLayoutParams();
        layoutParams.height = (int)Math.round(SELECT_SYSTEM_MODEL_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        btnAC30GoodWaterMachine.setLayoutParams(layoutParams);
        btnAC30GoodWaterMachine.setOnClickListener(this);

        // Cancel gets the same font and height as the model buttons. onClick maps it to NOT_SET,
        // so it only closes the dialog.
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(rubik_reg);
        layoutParams = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();
        layoutParams.height = (int)Math.round(SELECT_SYSTEM_MODEL_BUTTON_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        btnCancel.setLayoutParams(layoutParams);
        btnCancel.setOnClickListener(this);

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        Window window = getDialog().getWindow();
        if(window != null)
        {
            // Done in onResume rather than onCreateView, so the dialog window exists: full screen
            // width, with height wrapping the button list.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            // position dialog at bottom of window
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Anchors the dialog to the bottom edge of the screen.
            wlp.gravity = Gravity.BOTTOM;
            window.setAttributes(wlp);
        }
    }

    @Override
    public void onClick(View v)
    {
        // When the drawer is open, nothing below runs, so neither the listener nor dismiss is
        // called.
        if(MainActivity.getInstance().isDrawerMenuOpen())
        {
            Log.w(LOG_TAG, "onItemClick: ignoring while the left drawer menu is open");
        } else {

            FilterSystemModelType fsmt;
            // Each case logs the button's label string and picks the model value that onClick will
            // report.
            switch(v.getId()) {
                case R.id.btnCancel:
                    Log.w(LOG_TAG, "onClick: select" + getString(R.string.water_prop_cancel_button));
                    fsmt = FilterSystemModelType.NOT_SET;
                    break;

                case R.id.btnAquaCleerRoCarbon:
                    Log.w(LOG_TAG, "onClick: select " + getString(R.string.water_prop_aqua_clear_ro_carbon_button));
                    fsmt = FilterSystemModelType.AQUA_CLEAR_RO_CARBON;
                    break;

                case R.id.btnAquaCleerRoTotal:
                    Log.w(LOG_TAG, "onClick: select" + getString(R.string.water_prop_aqua_clear_ro_total_button));
                    fsmt = FilterSystemModelType.AQUA_CLEAR_RO_TOTAL;
                    break;

                case R.id.btnAC30GoodWaterMachine:
                    Log.w(LOG_TAG, "onClick: select" + getString(R.string.water_prop_aqua_ac30_good_water_machine_button));
                    fsmt = FilterSystemModelType.AC30_GOOD_WATER_MACHINE;
                    break;

                // Ids other than the four buttons fall back to NOT_SET, which behaves like cancel.
                default:
                    Log.w(LOG_TAG, "onClick: select not recognized");
                    fsmt = FilterSystemModelType.NOT_SET;
            }

            // only fire if we are anything but not set and a listener is set
            if(_onFilterModelSelectedListener != null && fsmt.equals(FilterSystemModelType.NOT_SET) == false) {
                // Runs before dismiss, so the listener is called while the dialog is still
                // showing.
                _onFilterModelSelectedListener.onFilterModelSelected(fsmt);
            }

            // Every branch reaches this call, whether a model was chosen, cancel was tapped or the
            // id was unknown.
            dismiss();
        }
    }
}
