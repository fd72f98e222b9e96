/*
 * Hosts the settings screen: a ViewPager with three child fragments (account, dealer, about) kept
 * in step with a TabLayout, all built in onCreateView. The pager adapter hands out the fragment
 * instances held in _tabFragments, and the tab listener calls onSelect, setTabSelected and onPause
 * on those same instances as tabs change. The _viewCreatedConfirmed flag, set at the end of
 * onCreateView and cleared by the adapter, marks the account fragment as selected the first time
 * its page is built. onResume and onDestroy toggle the activity's drawer menu and action bar, so
 * the two must stay paired.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.util.Locale;

/**
 * GarbeliaSettingsFragment : container fragment for Account, Dealer and About tab fragments
 */
public class GarbeliaSettingsFragment extends Fragment implements View.OnClickListener,
        GarbeliaSettingsAccountFrag.FragmentCommunicator {
    private static final String LOG_TAG = "Cul-SettingsFrag";
    /**
     * Must match the three entries in _tabFragments and the three tabs added in
     * setupTabLayoutViewPager, because getCount returns it and getItem returns null past position
     * 2.
     */
    private static final int MAX_NO_TABS = 3;

    /**
     * Indexed by tab position, in the same order as SettingsIndex; the adapter and the tab
     * listener cast each slot to its own class, so the order cannot change without changing both.
     */
    private Fragment[] _tabFragments = {new GarbeliaSettingsAccountFrag(), new GarbeliaSettingsDealerFrag(), new
            GarbeliaSettingsAboutFrag()};

    SettingsSectionsPagerAdapter _sectionsPagerAdapter = null;
    ViewPager _viewPager = null;
    TabLayout _tabLayout = null;
    private Typeface _rubikRegular;

    private View mView;
    /**
     * Set true only after onCreateView has finished setting up the pager, and cleared by the first
     * getItem(0) that follows, so the account tab is marked selected once per view creation.
     */
    private boolean _viewCreatedConfirmed;

    /**
     * Callback from the account fragment through its FragmentCommunicator interface; here it only
     * logs the name it is given.
     */
    @Override
    public void fragmentDetached(String fragName) {
        Log.d(LOG_TAG, "fragmentDetached: " + fragName);
    }

    /**
     * The ordinals 0, 1 and 2 are compared against tab positions, so the constant order must
     * follow the tab and _tabFragments order.
     */
    private enum SettingsIndex {
        AccountTab,
        DealerTab,
        AppTab
    }

    public static GarbeliaSettingsFragment newInstance() {
        return new GarbeliaSettingsFragment();
    }

    /**
     * Needs mView inflated and _rubikRegular loaded first, since it looks up views in mView and
     * applies that font to the tab labels.
     */
    private void setupTabLayoutViewPager() {
        if (_viewPager != null) {
            Log.d(LOG_TAG, "setupTabLayoutViewPager: _viewPager:  " + _viewPager.getAdapter());
        }

        // Built on the child fragment manager, so the tab fragments belong to this fragment rather
        // than to the activity; a new adapter is made on every view creation.
        _sectionsPagerAdapter = new SettingsSectionsPagerAdapter(getChildFragmentManager(), MAX_NO_TABS);
        _viewPager = (ViewPager)mView.findViewById(R.id.vpPager);
        _viewPager.setAdapter(_sectionsPagerAdapter);
        _tabLayout = (TabLayout)mView.findViewById(R.id.tlTabs);
        // Tabs are added in the order account, dealer, app, which gives them positions 0, 1 and 2,
        // matching SettingsIndex.
        _tabLayout.addTab(_tabLayout.newTab().setText(R.string.settings_account_tab_label));

        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.settings_dealer_tab_label)));
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.settings_app_tab_label)));

        _tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The TabLayout's first child holds one view per tab; the nested loop reaches each tab's
        // TextView to set the font and a 14sp size, which only works after all three tabs exist.
        ViewGroup vg = (ViewGroup) _tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(_rubikRegular);
                    ((TextView) tabViewChild).setTextSize(14);
                }
            }
        }

        // Swiping the pager moves the tab indicator, while the listener below handles the other
        // direction, so taps on a tab change the page.
        _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        // Registered after the tabs are added, so selecting the first tab during addTab fires no
        // callback; the account fragment's initial selected state comes from _viewCreatedConfirmed
        // instead.
        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                _viewPager.setCurrentItem(tab.getPosition());

                // On selection the fragment gets onSelect and then setTabSelected(true); only the
                // account tab also resets the action bar title.
                if (_tabFragments[tab.getPosition()] != null) {
                    if (tab.getPosition() == SettingsIndex.AccountTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabSelected: position " + tab.getPosition() + ", account tab");
                        GarbeliaSettingsAccountFrag temp_frag = (GarbeliaSettingsAccountFrag)_tabFragments[tab
                                .getPosition()];
                        temp_frag.onSelect();

                        ((GarbeliaSettingsAccountFrag)_tabFragments[tab.getPosition()]).setTabSelected(true);
                        setActionBarTitle(getString(R.string.settings_title));

                    } else if (tab.getPosition() == SettingsIndex.DealerTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabSelected: position " + tab.getPosition() + ", dealer tab");
                        GarbeliaSettingsDealerFrag temp_frag = (GarbeliaSettingsDealerFrag)_tabFragments[tab.getPosition()];
                        temp_frag.onSelect();

                        ((GarbeliaSettingsDealerFrag)_tabFragments[tab.getPosition()]).setTabSelected(true);

                    } else if (tab.getPosition() == SettingsIndex.AppTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabSelected: position " + tab.getPosition() + ", app tab");
                        GarbeliaSettingsAboutFrag temp_frag = (GarbeliaSettingsAboutFrag)_tabFragments[tab.getPosition()];
                        temp_frag.onSelect();

                        ((GarbeliaSettingsAboutFrag)_tabFragments[tab.getPosition()]).setTabSelected(true);
                    } else {
                        Log.e(LOG_TAG, "onTabSelected: failed" );
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Each branch casts the fragment to its own class, because setTabSelected is
                // declared separately on each tab fragment class.
                if (_tabFragments[tab.getPosition()] != null) {
                    if (tab.getPosition() == SettingsIndex.AccountTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabUnselected: position - " + tab.getPosition() + ", account tab");
                        ((GarbeliaSettingsAccountFrag)_tabFragments[tab.getPosition()]).setTabSelected(false);
                    }
                    if (tab.getPosition() == SettingsIndex.DealerTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabUnselected: position - " + tab.getPosition() + ", dealer tab");
                        ((GarbeliaSettingsDealerFrag)_tabFragments[tab.getPosition()]).setTabSelected(false);
                    }
                    if (tab.getPosition() == SettingsIndex.AppTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabUnselected: position - " + tab.getPosition() + ", app tab");
                        ((GarbeliaSettingsAboutFrag)_tabFragments[tab.getPosition()]).setTabSelected(false);
                    }

                    // The lifecycle method is called directly, so the tab being left is paused
                    // even though the pager may keep its fragment alive.
                    _tabFragments[tab.getPosition()].onPause();

                } else {
                    Log.e(LOG_TAG, "onTabUnselected: failed" );
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(LOG_TAG, "onTabReselected");
                _viewPager.setCurrentItem(tab.getPosition());

                if (_tabFragments[tab.getPosition()] != null) {
                    if (tab.getPosition() == SettingsIndex.AccountTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabReselected: position " + tab.getPosition() + ", account tab");
                        GarbeliaSettingsAccountFrag temp_frag = (GarbeliaSettingsAccountFrag)_tabFragments[tab
                                .getPosition()];
                        temp_frag.onSelect();
                    }
                    if (tab.getPosition() == SettingsIndex.DealerTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabReselected: position " + tab.getPosition() + ", dealer tab");
                        GarbeliaSettingsDealerFrag now_frag = (GarbeliaSettingsDealerFrag)_tabFragments[tab
                                .getPosition()];
                        now_frag.onSelect();
                    }
                    if (tab.getPosition() == SettingsIndex.AppTab.ordinal()) {
                        Log.d(LOG_TAG, "onTabReselected: position " + tab.getPosition() + ", app tab");
                        GarbeliaSettingsAboutFrag now_frag = (GarbeliaSettingsAboutFrag)_tabFragments[tab
                                .getPosition()];
                        now_frag.onSelect();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        mView = inflater.inflate(R.layout.garbelia_settings, container, false);

        // The font is loaded from the app's assets before setupTabLayoutViewPager runs, because
        // that method applies it to the tab labels.
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s",
                "Rubik-Regular.ttf"));

        setupTabLayoutViewPager();
        // Set after setup, so it is read when the pager first builds page 0.
        _viewCreatedConfirmed = true;
        return mView;
    }

    /**
     * FragmentStatePagerAdapter saves and removes page fragments that scroll out of range and asks
     * getItem again when they come back, so getItem reuses the instance cached in _tabFragments.
     */
    public class SettingsSectionsPagerAdapter extends FragmentStatePagerAdapter {

        FragmentManager mFm;
        int mNumOfTabs;

        SettingsSectionsPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            mFm = fm;
            mNumOfTabs = numOfTabs;
        }

        /**
         * Returns the cached fragment for the position and creates one only when that slot is
         * null; for example, getItem(1) returns _tabFragments[1].
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    Log.d(LOG_TAG, "getItem: Returning new instance of Fragment Account");
                    if (_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaSettingsAccountFrag.newInstance();
                        GarbeliaSettingsAccountFrag frag = (GarbeliaSettingsAccountFrag)_tabFragments[position];
                        frag.setCommunicator(GarbeliaSettingsFragment.this);
                    }

                    // Consumes the flag so that only the first build of page 0 after onCreateView
                    // marks the account fragment as selected.
                    if (_viewCreatedConfirmed) {
                        _viewCreatedConfirmed = false;
                        ((GarbeliaSettingsAccountFrag)_tabFragments[position]).setTabSelected(true);
                    }

                    return _tabFragments[position];

                case 1:
                    Log.d(LOG_TAG, "getItem: Returning new instance of Fragment Dealer");
                    if (_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaSettingsDealerFrag.newInstance();
                    }
                    return _tabFragments[position];

                case 2:
                    Log.d(LOG_TAG, "getItem: Returning new instance of Fragment About App");
                    if (_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaSettingsAboutFrag.newInstance();
                    }
                    return _tabFragments[position];

                // Positions outside 0 to 2 yield null, which getCount prevents by returning 3.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Static and routed through the MainActivity singleton, so the title can be set without a
     * reference to this fragment.
     */
    public static void setActionBarTitle(String title) {
        MainActivity.getInstance().showActionBarTitle(title, true);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The drawer is disabled here and turned back on in onDestroy.
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        MainActivity.getInstance().showActionBarTitle(getString(R.string.settings_title), true);
        MainActivity.getInstance().setActionBarBackground(R.color.system_setup_tool_bar);
        MainActivity.getInstance().setupOverflowIcon(MainActivity.overFlowIconType.blank);
        MainActivity.getInstance().enableDrawerMenu(false);

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();

        if (_tabFragments != null) {
            // Child fragments are paused one by one; null slots are skipped.
            for (Fragment frag : _tabFragments) {
                if (frag != null)
                    frag.onPause();
            }
        }

    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "onDestroyView:");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The view references are cleared only while MainActivity._activityActive is true;
        // otherwise this just logs.
        if (!MainActivity._activityActive) {
            Log.i(LOG_TAG, "onDestroy:");
        } else {
            Log.i(LOG_TAG, "onDestroy: empty view pager");
            _viewPager = null;
            _tabLayout = null;
            _sectionsPagerAdapter = null;
        }
        super.onDestroy();
        // Re-enables the drawer that onResume disabled, after super.onDestroy has run.
        MainActivity.getInstance().enableDrawerMenu(true);
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG, "onDetach:");
        super.onDetach();
    }
}
