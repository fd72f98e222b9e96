/*
 * Supplies rows for a list of action-name strings, each showing the name in the Rubik font next to
 * a caret icon. getView reuses the recycled row or inflates a new one, then sets the text and
 * typeface. It then sizes the name's margins and the caret from fixed fractions of the screen
 * width and height reported by MainActivity. All sizes therefore scale with the screen, not with
 * density.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.util.List;
import java.util.Locale;

/**
 * Custom adapter for the list of device actions. Will set the fonts of the action names
 */
public class GarbeliaDeviceActionsAdapter extends ArrayAdapter<String>{
    /* ==============================================================================
     * CONSTANTS
     * ==============================================================================
     */
    /* Size variables */
    private static final Double DEVICE_ACTION_NAME_LEFT_MARGIN_SCALE       = 0.0483;
    /**
     * Margins are fractions of a screen dimension, with left and right taken from the width and
     * top and bottom from the height. On a 1080×1920 screen, the left margin is 0.0483×1080 =
     * 52.16, which becomes 52 px, and the top margin is 0.0299×1920 ≈ 57.4, which becomes 57 px.
     */
    private static final Double DEVICE_ACTION_NAME_TOP_MARGIN_SCALE        = 0.029900000000000003;
    private static final Double DEVICE_ACTION_NAME_BOTTOM_MARGIN_SCALE     = 0.0285;

    /**
     * The caret is sized from both dimensions. On 1080×1920 it comes out as 0.0217×1080 ≈ 23 px
     * wide and 0.0204×1920 ≈ 39 px high.
     */
    private static final Double DEVICE_ACTION_CARET_WIDTH_SCALE            = 0.0217;
    private static final Double DEVICE_ACTION_CARET_HEIGHT_SCALE           = 0.0204;
    private static final Double DEVICE_ACTION_CARET_RIGHT_MARGIN_SCALE     = 0.0471;

    /* ==============================================================================
     * METHODS
     * ==============================================================================
     */
    public GarbeliaDeviceActionsAdapter(Context context, List<String> actions) {
        // getView below binds rows itself and never calls the superclass version.
        super(context, R.layout.garbelia_device_action_item, R.id.garbelia_device_action_item, actions);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inf = LayoutInflater.from(getContext());
            v = inf.inflate(R.layout.garbelia_device_action_item, null);
        }

        String action = getItem(position);
        if (action != null) {

            AssetManager am = getContext().getAssets();
            // A typeface is created from the asset fonts/Rubik-Regular.ttf on every bind of a
            // non-null item.
            Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

            TextView tvActionName = (TextView) v.findViewById(R.id.tvActionName);
            ImageView ivCaretIcon = (ImageView) v.findViewById(R.id.ivCaret);

            tvActionName.setText(action);
            tvActionName.setTypeface(rubik_reg);

            // The cast requires the name view and the caret to sit directly in a RelativeLayout
            // within the row layout; otherwise a ClassCastException is thrown here. The int casts
            // truncate toward zero.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvActionName.getLayoutParams();
            layoutParams.leftMargin = (int) (DEVICE_ACTION_NAME_LEFT_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenWidth());
            layoutParams.topMargin  = (int) (DEVICE_ACTION_NAME_TOP_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenHeight());
            layoutParams.bottomMargin = (int) (DEVICE_ACTION_NAME_BOTTOM_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenHeight());
            tvActionName.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) ivCaretIcon.getLayoutParams();
            layoutParams1.width =  (int) (DEVICE_ACTION_CARET_WIDTH_SCALE.doubleValue() * MainActivity.get_deviceScreenWidth());
            layoutParams1.height  = (int) (DEVICE_ACTION_CARET_HEIGHT_SCALE.doubleValue() * MainActivity.get_deviceScreenHeight());
            layoutParams1.rightMargin = (int) (DEVICE_ACTION_CARET_RIGHT_MARGIN_SCALE.doubleValue() * MainActivity.get_deviceScreenWidth());
            ivCaretIcon.setLayoutParams(layoutParams1);
        }
        // A null item returns the row without rebinding, so a recycled row keeps its previous
        // text.
        return v;
    }
}
