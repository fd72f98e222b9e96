/*
 * Shows an introductory health tab with two titles, an info message and a button, whose margins
 * and button size are set as fractions of the screen height or width so the layout scales with the
 * device. onCreateView inflates the layout, applies fonts and sizes each view, and registers the
 * fragment as the button's click listener. onResume shows the tab controller and configures the
 * action bar before calling through to the superclass. A button click, unless the drawer menu is
 * open, sets the show-health-numbers flag and then passes the health tab's id to onClickById.
 */
package com.garbelia.connect.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.util.ScreenHelperKt;

import java.util.Locale;

public class GarbeliaHealthFragment extends MainActivityDelegateFragment implements View.OnClickListener {
    private static final String LOG_TAG = "Cul-HealthFragment";

    /**
     * Each scale is multiplied by the screen height or width and truncated to whole pixels, e.g.
     * 0.0815 × 1920 = 156.48 gives a 156 px top margin.
     */
    private static final Double TITLE1_TOP_MARGIN_SCALE = 0.0815;
    private static final Double TITLE2_BOTTOM_MARGIN_SCALE = 0.1427;
    private static final Double INFO_MSG_BOTTOM_MARGIN_SCALE = 0.17120000000000002;
    private static final Double INFO_MSG_LEFT_MARGIN_SCALE = 0.1449;
    /**
     * Left and right use the same scale, so the info message gets equal side margins.
     */
    private static final Double INFO_MSG_RIGHT_MARGIN_SCALE = INFO_MSG_LEFT_MARGIN_SCALE;
    private static final Double BUTTON_HEIGHT_SCALE = 0.0679;
    private static final Double BUTTON_WIDTH_SCALE = 0.4517;
    /**
     * Reuses the first title's scale, so the gap above the first title equals the gap below the
     * button.
     */
    private static final Double BUTTON_BOTTOM_MARGIN_SCALE = TITLE1_TOP_MARGIN_SCALE;

    /**
     * Static, so one flag is shared by every instance of this fragment; onPause sets it and
     * onResume clears it.
     */
    private static boolean _appPaused = false;

    public static GarbeliaHealthFragment newInstance() {
        return new GarbeliaHealthFragment();
    }

    public GarbeliaHealthFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        // Logged on every view creation, so recreating the view logs the screen again.
        FirebaseFunctions.getInstance().logScreenEvent("PurifierTabs-Health");

        View garbeliaHealthTabView = inflater.inflate(R.layout.garbelia_health_tab, container, false);

        AssetManager am = getContext().getAssets();
        final Typeface helveticaNeueRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        final Typeface robotoLight = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        int screenHeight = ScreenHelperKt.screenHeight();
        int screenWidth = ScreenHelperKt.screenWidth();

        TextView tvTitle1 = garbeliaHealthTabView.findViewById(R.id.tvTitle1);
        tvTitle1.setTypeface(robotoLight);
        // The cast requires the view's parent in the layout to be a RelativeLayout; any other
        // parent throws ClassCastException.
        RelativeLayout.LayoutParams tvTitle1Params = (RelativeLayout.LayoutParams) tvTitle1.getLayoutParams();
        tvTitle1Params.topMargin = (int) (TITLE1_TOP_MARGIN_SCALE * screenHeight);
        tvTitle1.setLayoutParams(tvTitle1Params);

        TextView tvTitle2 = garbeliaHealthTabView.findViewById(R.id.tvTitle2);
        tvTitle2.setTypeface(helveticaNeueRegular);
        RelativeLayout.LayoutParams tvTitle2Params = (RelativeLayout.LayoutParams) tvTitle2.getLayoutParams();
        tvTitle2Params.bottomMargin = (int) (TITLE2_BOTTOM_MARGIN_SCALE * screenHeight);
        tvTitle2.setLayoutParams(tvTitle2Params);

        TextView tvInfoMsg = garbeliaHealthTabView.findViewById(R.id.tvInfoMsg);
        RelativeLayout.LayoutParams tvInfoMsgParams = (RelativeLayout.LayoutParams) tvInfoMsg.getLayoutParams();
        tvInfoMsgParams.leftMargin = (int) (INFO_MSG_LEFT_MARGIN_SCALE * screenWidth);
        tvInfoMsgParams.rightMargin = (int) (INFO_MSG_RIGHT_MARGIN_SCALE * screenWidth);
        tvInfoMsgParams.bottomMargin = (int) (INFO_MSG_BOTTOM_MARGIN_SCALE * screenHeight);
        tvInfoMsg.setLayoutParams(tvInfoMsgParams);

        Button btnSeeTheNumbers = garbeliaHealthTabView.findViewById(R.id.btnSeeTheNumbers);
        btnSeeTheNumbers.setTypeface(robotoLight);
        RelativeLayout.LayoutParams btnSeeTheNumbersParams = (RelativeLayout.LayoutParams) btnSeeTheNumbers.getLayoutParams();
        btnSeeTheNumbersParams.width = (int) (BUTTON_WIDTH_SCALE * screenWidth);
        btnSeeTheNumbersParams.height = (int) (BUTTON_HEIGHT_SCALE * screenHeight);
        btnSeeTheNumbersParams.bottomMargin = (int) (BUTTON_BOTTOM_MARGIN_SCALE * screenHeight);
        btnSeeTheNumbers.setLayoutParams(btnSeeTheNumbersParams);
        // Clicks arrive in this fragment's onClick, which filters by view id.
        btnSeeTheNumbers.setOnClickListener(this);

        return garbeliaHealthTabView;
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");

        // The tab controller and action bar are configured before super.onResume runs.
        showTabController(true);
        setActionBarBackground(R.color.blue_marguerite);
        showActionBarTitle(null);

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
    public void onClick(View view) {
        // Clicks are dropped while the drawer is open, so the tab does not change underneath the
        // menu.
        if (isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while the left drawer menu is open");
            return;
        }

        if (view.getId() == R.id.btnSeeTheNumbers) {
            Log.i(LOG_TAG, "onItemClick: softener alert subscriptions");
            // The flag is set first, and only then is the health tab's id passed to onClickById.
            setShowHealthNumbers(true);
            onClickById(R.id.healthTab);
        }
    }
}
