/*
 * Shows the health tab: two titles, an info message and a button whose margins and sizes are
 * computed from the screen size that MainActivity reports. On each resume it has MainActivity show
 * the controller, the action-bar logo and the health tab's action-bar state. Unless the drawer
 * menu is open, clicking the button sets MainActivity's show-numbers flag and then sends the
 * health tab's id to MainActivity's click routing. A static flag records whether the fragment was
 * last paused or resumed.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.util.Locale;

/**
 * Health tab fragment
 *
 ******************************************/
public class GarbeliaHealthFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "Cul-HealthFragment";

    // Margins and sizes of the view components are given as scales of the
    // device screen width or height.
    private static final Double TITLE1_TOP_MARGIN_SCALE = 0.0815;
    private static final Double TITLE2_BOTTOM_MARGIN_SCALE = 0.1427;
    private static final Double INFO_MSG_BOTTOM_MARGIN_SCALE = 0.17120000000000002;
    private static final Double INFO_MSG_LEFT_MARGIN_SCALE = 0.1449;
    private static final Double INFO_MSG_RIGHT_MARGIN_SCALE = 0.1449;
    private static final Double BUTTON_HEIGHT_SCALE = 0.0679;
    private static final Double BUTTON_WIDTH_SCALE = 0.4517;
    private static final Double BUTTON_BOTTOM_MARGIN_SCALE = 0.0815;

    /**
     * Static, so all instances of this fragment share one value; onResume clears it and onPause
     * sets it, each after the superclass call.
     */
    private static boolean _appPaused = false;

    // Use this factory method to create a new instance of
    // this fragment using the provided parameters.
    public static GarbeliaHealthFragment newInstance() {
        return new GarbeliaHealthFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.garbelia_health_tab, container, false);

        // Set fonts
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // Oswald is set only on the second title, Rubik on the first title and the button; the
        // info message keeps the font from its layout.
        Typeface oswald_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // Set layout components widths, heights and margins based on the device screen size
        TextView title1 = (TextView)view.findViewById(R.id.tvTitle1);
        title1.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams title1Params = (RelativeLayout.LayoutParams) title1.getLayoutParams();
        // Example: on a screen 1920 pixels high the top margin is (int)(1920 × 0.0815) =
        // (int)156.48 = 156, since the cast truncates instead of rounding.
        title1Params.topMargin = (int) (MainActivity.get_deviceScreenHeight() * TITLE1_TOP_MARGIN_SCALE);
        title1.setLayoutParams(title1Params);

        TextView title2 = (TextView)view.findViewById(R.id.tvTitle2);
        title2.setTypeface(oswald_reg);
        RelativeLayout.LayoutParams title2Params = (RelativeLayout.LayoutParams) title2.getLayoutParams();
        title2Params.bottomMargin = (int) (MainActivity.get_deviceScreenHeight() * TITLE2_BOTTOM_MARGIN_SCALE);
        title2.setLayoutParams(title2Params);

        TextView info_msg = (TextView)view.findViewById(R.id.tvInfoMsg);
        RelativeLayout.LayoutParams infoMsgParams = (RelativeLayout.LayoutParams) info_msg.getLayoutParams();
        // Left and right margins use equal scales, so the message gets the same inset on both
        // sides; on a 1080-wide screen each is (int)(1080 × 0.1449) = 156.
        infoMsgParams.leftMargin = (int) (MainActivity.get_deviceScreenWidth() * INFO_MSG_LEFT_MARGIN_SCALE);
        infoMsgParams.rightMargin = (int) (MainActivity.get_deviceScreenWidth() * INFO_MSG_RIGHT_MARGIN_SCALE);
        infoMsgParams.bottomMargin = (int) (MainActivity.get_deviceScreenHeight() * INFO_MSG_BOTTOM_MARGIN_SCALE);
        info_msg.setLayoutParams(infoMsgParams);

        Button button = (Button)view.findViewById(R.id.btnSeeTheNumbers);
        button.setTypeface(rubik_reg);
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Example: on a 1080 × 1920 screen the button is (int)487.836 = 487 wide and (int)130.368
        // = 130 high.
        buttonParams.width = (int) (MainActivity.get_deviceScreenWidth() * BUTTON_WIDTH_SCALE);
        buttonParams.height = (int) (MainActivity.get_deviceScreenHeight() * BUTTON_HEIGHT_SCALE);
        buttonParams.bottomMargin = (int) (MainActivity.get_deviceScreenHeight() * BUTTON_BOTTOM_MARGIN_SCALE);
        button.setLayoutParams(buttonParams);
        // The fragment itself is the listener, so onClick below tells buttons apart by view id.
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        // These calls run before super.onResume on every resume, so each return to this tab sets
        // the controller, logo and action bar again.
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        MainActivity.getInstance().updateActionBar(R.id.llHealthTab);
        super.onResume();
        _appPaused = false;
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        _appPaused = true;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Ignore clicks while left drawer menu is open
        if(MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while the left drawer menu is open");
            return;
        }

        if (v.getId() == R.id.btnSeeTheNumbers) {
            Log.i(LOG_TAG, "onItemClick: softener alert subscriptions");
            // The flag is set first; then the health tab's id goes through MainActivity's click
            // routing.
            MainActivity.getInstance().set_showHealthNumbers(true);
            MainActivity.getInstance().onClickById(R.id.llHealthTab);
        }
    }

}
