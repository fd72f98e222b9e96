/*
 * Shows the settings about page: an app version, a stack version line, and privacy policy and
 * terms of use rows whose heights are scaled from the screen height. onCreateView must run before
 * onSelect, because onSelect writes into the two value TextViews that onCreateView captures.
 * setTabSelected and onSelect are public so that callers can mark the tab as shown and fill in the
 * values. A static stop flag, shared by all instances, is raised in onStop; the next onResume that
 * finds the tab selected clears it and refreshes the versions. Tapping the privacy policy row
 * pushes a sub-fragment through MainActivity.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.aylasdk.MiteNia;

import java.util.Locale;

public class GarbeliaSettingsAboutFrag extends Fragment implements View.OnClickListener
{
    private static final String LOG_TAG = "Cul-SettingsAboutFrag";

    // declare scale factors
    private static final Double ABOUT_ITEM_HEIGHT_SCALE = 0.0815;

    /**
     * Static, so a stop seen by one instance is visible to every instance. It stays true until
     * some onResume runs while its tab is selected.
     */
    private static boolean _appStopped = false;
    /**
     * Per instance; false until setTabSelected marks this tab as shown.
     */
    private boolean _tabSelected = false;

    // elements we need to get a reference to update them
    protected TextView _tvAppVersionValue;
    /**
     * Both value views stay null until onCreateView runs, and only onSelect puts text in them.
     */
    protected TextView _tvAylaStackVersionValue;


    public static GarbeliaSettingsAboutFrag newInstance() {
        return new GarbeliaSettingsAboutFrag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mView = inflater.inflate(R.layout.garbelia_settings_app, container, false);

        // get regular and emphasized fonts
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        Typeface rubikRegular = Typeface.createFromAsset(am,
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        // The titles use Rubik and the version values use Oswald, both loaded from the assets
        // fonts folder.
        Typeface oswaldRegular = Typeface.createFromAsset(am,
                String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

        // app version
        TextView tvAppVersionTitle = (TextView) mView.findViewById(R.id.tvAppVersionTitle);
        tvAppVersionTitle.setTypeface(rubikRegular);
        _tvAppVersionValue = (TextView) mView.findViewById(R.id.tvAppVersionValue);
        _tvAppVersionValue.setTypeface(oswaldRegular);

        // ayla stack version
        TextView tvAylaStackVersionTitle = (TextView) mView.findViewById(R.id.tvAylaStackVersionTitle);
        tvAylaStackVersionTitle.setTypeface(rubikRegular);
        _tvAylaStackVersionValue = (TextView) mView.findViewById(R.id.tvAylaStackVersionValue);
        _tvAylaStackVersionValue.setTypeface(oswaldRegular);

        // privacy policy
        TextView tvPrivacyPolicyTitle = (TextView) mView.findViewById(R.id.tvPrivacyPolicyTitle);
        tvPrivacyPolicyTitle.setTypeface(rubikRegular);

        // terms of use
        TextView tvTermsOfUseTitle = (TextView) mView.findViewById(R.id.tvTermsOfUseTitle);
        tvTermsOfUseTitle.setTypeface(rubikRegular);

        // re-scale items based on a given scale factor
        RelativeLayout rlAppVersion= (RelativeLayout) mView.findViewById(R.id.rlAppVersion);
        RelativeLayout rlAylaStackVersion = (RelativeLayout) mView.findViewById(R.id.rlAylaStackVersion);
        RelativeLayout rlPrivacyPolicy = (RelativeLayout) mView.findViewById(R.id.rlPrivacyPolicy);
        RelativeLayout rlTermsOfUse = (RelativeLayout) mView.findViewById(R.id.rlTermsOfUse);

        // The cast requires each row's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlAppVersion.getLayoutParams();
        // The cast truncates rather than rounds. For example, 0.0815 × 1920 = 156.48 gives 156
        // pixels.
        lp.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rlAppVersion.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) rlAylaStackVersion.getLayoutParams();
        lp.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rlAylaStackVersion.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) rlPrivacyPolicy.getLayoutParams();
        lp.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rlPrivacyPolicy.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) rlTermsOfUse.getLayoutParams();
        lp.height = (int)(ABOUT_ITEM_HEIGHT_SCALE * MainActivity.get_deviceScreenHeight());
        rlTermsOfUse.setLayoutParams(lp);

        // Only these two rows get click handling; the two version rows are display only.
        rlPrivacyPolicy.setOnClickListener(this);
        rlTermsOfUse.setOnClickListener(this);

        return mView;
    }

    /**
     * Only stores the flag; it does not refresh the displayed values.
     */
    public void setTabSelected(boolean tabSelected) { _tabSelected = tabSelected; }


    /**
     * Throws a NullPointerException if called before onCreateView has set the two value views.
     */
    public void onSelect() {
        _tvAppVersionValue.setText(MainActivity.getInstance().getAppVersion());
        // Shows the fixed text "5.8.01 / " followed by the version string that MiteNia.getVersion
        // returns.
        _tvAylaStackVersionValue.setText("5.8.01 / " + MiteNia.getVersion());
    }


    @Override
    public void onResume()
    {
        Log.i(LOG_TAG, "onResume:");

        super.onResume();


        // Refreshes only after a stop, and only for the selected tab. An ordinary resume, or a
        // resume of an unselected tab, leaves the text and the flag unchanged.
        if(_appStopped && _tabSelected) {
            // Cleared before refreshing, so later resumes without another stop do not refresh
            // again.
            _appStopped = false;

            onSelect();
        }
    }

    @Override
    public void onPause()
    {
        Log.i(LOG_TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.i(LOG_TAG, "onStop:" );

        // Raised on every stop, whether or not this tab is selected.
        _appStopped = true;

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i(LOG_TAG, "onDetach:" );

        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        Log.i(LOG_TAG, "onDestroy:");

        super.onDestroy();
    }



    @Override
    public void onClick(View view)
    {
        // When the drawer is open, row taps only log a warning and nothing else happens.
        if(MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
        } else {

            switch(view.getId()) {
                case R.id.rlPrivacyPolicy:
                    Log.i(LOG_TAG, "onClick: privacy policy");
                    // The string key passed here is the only thing that tells the sub-fragment
                    // what content to show.
                    MainActivity.getInstance().pushFragment(GarbeliaSubFragment.newInstance("privacy_policy"));
                    break;

                case R.id.rlTermsOfUse:
                    Log.i(LOG_TAG, "onClick: terms of use");
                    break;

                // Only rlPrivacyPolicy and rlTermsOfUse register this listener, so any other id
                // just logs an error.
                default:
                    Log.e(LOG_TAG, "onClick: unknown view control id");
            }
        }
    }
}
