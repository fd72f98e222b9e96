/*
 * Shows one button for each filter model the given purifier supports, in a full-width dialog
 * docked to the bottom of the screen, and reports the tapped model to a listener before closing.
 * onCreateView builds the buttons from device.getCompatibleFilterModels() and gives the first and
 * last buttons rounded corners. onResume stretches the window and moves it to the bottom. Without
 * a device the dialog dismisses itself and shows nothing.
 */
package com.garbelia.connect.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.model.FilterModel;

public class GarbeliaSelectFilterDialog extends DialogFragment {
    public interface OnFilterModelSelectedListener {
        void onFilterModelSelected(FilterModel filterModel);
    }

    /**
     * Both are null when the dialog is built through the no-argument constructor; onCreateView
     * checks the device and filterModelSet checks the listener.
     */
    private final OnFilterModelSelectedListener _onFilterModelSelectedListener;
    private final GarbeliaPurifierDeviceBase device;

    /**
     * Used when the system re-creates the shown dialog. It has no listener or device then, so it
     * closes.
     */
    public GarbeliaSelectFilterDialog() {
        this(null, null);
    }

    public GarbeliaSelectFilterDialog(OnFilterModelSelectedListener onFilterModelSelectedListener, GarbeliaPurifierDeviceBase device) {
        _onFilterModelSelectedListener = onFilterModelSelectedListener;
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (device == null) {
            dismiss();
            return null;
        }
        final View view = inflater.inflate(R.layout.garbelia_dialog_select_filter, container);

        LinearLayout filterButtonLayout = view.findViewById(R.id.filterModelButtonLayout);

        // With three models, index 0 gets the rounded-top background, index 1 the rectangle and
        // index 2 the rounded-bottom; a single model gets only the rounded top because the first
        // branch wins.
        FilterModel[] filterModels = device.getCompatibleFilterModels();
        for (int i = 0; i < filterModels.length; i++) {
            // Copied into a final local so that each click lambda keeps its own model.
            final FilterModel filterModel = filterModels[i];
            Button filterButton = (Button) inflater.inflate(R.layout.garbelia_dialog_select_filter_button, null);
            int resId;
            // Setting Background and corners based on position
            if (i == 0) { // Top
                resId = R.drawable.cul_white_round_top_button;
            } else if (i == filterModels.length - 1) { // Bottom
                resId = R.drawable.cul_white_round_bottom_button;
            } else { // Middle
                resId = R.drawable.cul_white_rectangle_button;
            }
            filterButton.setBackground(getActivity().getDrawable(resId));

            filterButton.setOnClickListener((View view_) -> {
                filterModelSet(filterModel);
            });

            filterButton.setText(filterModel.getTextId());
            filterButtonLayout.addView(filterButton);
        }

        Button cancel = view.findViewById(R.id.btnCancel);
        cancel.setOnClickListener((View view_) -> {
            this.dismiss();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs once the dialog window exists; full width, content height and bottom gravity dock
        // the dialog to the bottom edge.
        Window window = getDialog().getWindow();
        if (window == null) return;

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.BOTTOM;
        window.setAttributes(windowParams);
    }

    /**
     * The listener is told before the dialog is dismissed, and the dialog still closes when there
     * is no listener.
     */
    private void filterModelSet(FilterModel filterModel) {
        if (_onFilterModelSelectedListener != null) {
            _onFilterModelSelectedListener.onFilterModelSelected(filterModel);
        }
        this.dismiss();
    }
}
