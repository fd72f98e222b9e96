/*
 * Renders each action-name string as a row with a label and a caret image, scaling margins and the
 * caret size from the screen dimensions. getView reuses a recycled row when one is given and
 * inflates a new one otherwise. It then sets the text, loads the font from the assets and rewrites
 * the layout params for the current screen.
 */
package com.garbelia.connect.fragments.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.List;
import java.util.Locale;

public class GarbeliaDeviceActionsAdapter extends ArrayAdapter<String> {

    // Device action sizing.
    private static final Double DEVICE_ACTION_NAME_LEFT_MARGIN_SCALE = 0.0483;
    /**
     * Vertical values are fractions of the screen height, horizontal ones fractions of the width;
     * on a 1080 px wide screen the caret width is 1080 * 0.0217 = 23.4, truncated to 23 px.
     */
    private static final Double DEVICE_ACTION_NAME_TOP_MARGIN_SCALE = 0.029900000000000003;
    private static final Double DEVICE_ACTION_NAME_BOTTOM_MARGIN_SCALE = 0.0285;
    private static final Double DEVICE_ACTION_CARET_WIDTH_SCALE = 0.0217;
    private static final Double DEVICE_ACTION_CARET_HEIGHT_SCALE = 0.0204;
    private static final Double DEVICE_ACTION_CARET_RIGHT_MARGIN_SCALE = 0.0471;

    public GarbeliaDeviceActionsAdapter(Context context, List<String> deviceActions) {
        // The layout and text view ids go to ArrayAdapter, but getView below binds the row itself.
        super(context, R.layout.garbelia_device_action_item, R.id.garbelia_device_action_item, deviceActions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View deviceActionView;

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            deviceActionView = layoutInflater.inflate(R.layout.garbelia_device_action_item, null);
        } else {
            // A recycled row keeps the text and params of its previous position until they are
            // overwritten below.
            deviceActionView = convertView;
        }

        String actionName = getItem(position);

        // A null item returns the row unchanged, so a recycled row keeps whatever it showed
        // before.
        if (actionName != null) {
            AssetManager assetManager = getContext().getAssets();
            // The typeface is created from assets on each getView call; the path resolves to
            // "fonts/Rubik-Regular.ttf".
            Typeface robotoFont = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            TextView tvActionName = deviceActionView.findViewById(R.id.tvActionName);
            ImageView ivCaret = deviceActionView.findViewById(R.id.ivCaret);
            tvActionName.setText(actionName);
            tvActionName.setTypeface(robotoFont);

            // Scale margins and sizes to the screen.
            int screenHeight = ScreenHelperKt.screenHeight();
            int screenWidth = ScreenHelperKt.screenWidth();
            // The casts require the label and the caret to sit inside a RelativeLayout in the item
            // layout.
            RelativeLayout.LayoutParams actionNameLayout = (RelativeLayout.LayoutParams)tvActionName.getLayoutParams();
            actionNameLayout.leftMargin = (int)((double)screenWidth * DEVICE_ACTION_NAME_LEFT_MARGIN_SCALE);
            actionNameLayout.topMargin = (int)((double)screenHeight * DEVICE_ACTION_NAME_TOP_MARGIN_SCALE);
            actionNameLayout.bottomMargin = (int)((double)screenHeight * DEVICE_ACTION_NAME_BOTTOM_MARGIN_SCALE);
            tvActionName.setLayoutParams(actionNameLayout);

            RelativeLayout.LayoutParams caretActionLayout = (RelativeLayout.LayoutParams)ivCaret.getLayoutParams();
            // On a 1920 px tall screen the caret height is 1920 * 0.0204 = 39.2, giving 39 px; the
            // right margin on 1080 px width is 50 px.
            caretActionLayout.width = (int)((double)screenWidth * DEVICE_ACTION_CARET_WIDTH_SCALE);
            caretActionLayout.height = (int)((double)screenHeight * DEVICE_ACTION_CARET_HEIGHT_SCALE);
            caretActionLayout.rightMargin = (int)((double)screenWidth * DEVICE_ACTION_CARET_RIGHT_MARGIN_SCALE);
            ivCaret.setLayoutParams(caretActionLayout);
        }

        return deviceActionView;
    }
}
