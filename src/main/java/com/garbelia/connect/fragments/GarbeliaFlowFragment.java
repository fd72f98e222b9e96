package com.garbelia.connect.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garbelia.connect.R;
import com.garbelia.connect.model.FirebaseFunctions;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

// A fragment containing a view pager with water flow tabs
public class GarbeliaFlowFragment  extends MainActivityDelegateFragment {
    private View view;

    // Used to map enum to flow tab index
    public enum FlowTabIndex {
        FlowNowTab, Flow24Tab, FlowWeekTab
    }

    /**
     * Must equal the number of FlowTabIndex constants and the number of tabs added in
     * setupTabLayoutViewPager.
     */
    private static final int NUMBER_OF_TABS = 3;

    /**
     * Holds one page per position. Entries stay null until the adapter first creates that page, so
     * every caller checks for null.
     */
    private final FlowTabFragment[] tabFragments = new FlowTabFragment[NUMBER_OF_TABS];
    private FlowTabIndex startTab = FlowTabIndex.FlowNowTab;

    /**
     * Only a FlowTabIndex arg changes the start tab; null or any other type keeps the now tab.
     */
    public GarbeliaFlowFragment(Object arg) {
        // Check arg for a specific tab to start on
        if(arg instanceof FlowTabIndex) {
            startTab = (FlowTabIndex) arg;
        }
    }

    // Static factory method.
    public static GarbeliaFlowFragment newInstance(Object arg) {
        return new GarbeliaFlowFragment(arg);
    }

    // Defaults to the "now" tab
    public GarbeliaFlowFragment() {
       this(FlowTabIndex.FlowNowTab);
    }

    /* ****************************************************************************************
    * Tab navigation
    * **************************************************************************************** */

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */

    FlowSectionsPagerAdapter sectionsPagerAdapter = null;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager viewPager = null;

    TabLayout tabLayout = null;

    public class FlowSectionsPagerAdapter extends FragmentStatePagerAdapter {

        FlowSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A page that already exists and is not currently added is returned as is, so a page the
         * state adapter dropped comes back as the same instance.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            if(tabFragments[position] == null || tabFragments[position].isAdded()) {
                FlowTabFragment tabFragment;
                switch (position) {
                    case 1:
                        tabFragment = new GarbeliaFlow24HourPageFrag();
                        break;
                    case 2:
                        tabFragment = new GarbeliaFlowWeekPageFrag();
                        break;
                    default:  // Case 0
                        tabFragment = new GarbeliaFlowNowPageFrag();
                        break;
                }
                tabFragments[position] = tabFragment;
                // The flag is cleared on first use, so only the first creation of the start page
                // after onCreateView is marked selected.
                if(position == startTab.ordinal() && _viewCreatedConfirmed) {
                    _viewCreatedConfirmed = false;
                    tabFragment.setTabSelected(true);
                }
            }
            return tabFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            tabFragments[position] = (FlowTabFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            // Show NUMBER_OF_TABS total pages.
            return NUMBER_OF_TABS;
        }
    }

    private void setupTabLayoutViewPager() {

        // Create an adapter that will return a fragment for each of the primary sections of the
        // activity.
        sectionsPagerAdapter = new FlowSectionsPagerAdapter(getChildFragmentManager());
        // Set up the ViewPager with the sections adapter.
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.now_flow_page)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.hour_flow_page)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.week_flow_page)));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Show the used font in the tab title
        if(getActivity() != null) {
            Typeface tf = Typeface.createFromAsset(
                    getActivity().getApplicationContext().getAssets(),
                    String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            // Walks TabLayout's first child, the strip holding one view per tab, so this must run
            // after the three addTab calls. setTextSize(14) is in sp.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        if (tf != null) {
                            ((TextView) tabViewChild).setTypeface(tf);
                        }
                        ((TextView) tabViewChild).setTextSize(14);
                    }
                }
            }
        }

        // Keeps the highlighted tab in step with swipes; the tab listener below drives the pager
        // the other way.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // A page not created yet is skipped here; it can only be marked selected later through
            // the start-tab flag in getItem.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if(tabFragments[tab.getPosition()] != null) {
                    tabFragments[tab.getPosition()].setTabSelected(true);
                    tabFragments[tab.getPosition()].onSelect();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Calls the page's onPause directly; for the week page this stops listening for
                // device updates while it is hidden.
                if(tabFragments[tab.getPosition()] != null) {
                    tabFragments[tab.getPosition()].setTabSelected(false);
                    tabFragments[tab.getPosition()].onPause();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if(tabFragments[tab.getPosition()] != null) {
                    tabFragments[tab.getPosition()].setTabSelected(true);
                    tabFragments[tab.getPosition()].onSelect();
                }
            }
        });

        // Runs after both listeners are attached so the tab strip follows the pager.
        viewPager.setCurrentItem(startTab.ordinal());
    }

    private boolean _viewCreatedConfirmed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FirebaseFunctions.getInstance().logScreenEvent("SoftenerTabs-Flow");

        // Once the view exists, the adapter marks the start tab as selected
        // when it creates that tab's fragment.
        view = inflater.inflate(R.layout.garbelia_flow_tab, container, false);
        setupTabLayoutViewPager();
        _viewCreatedConfirmed = true;
        return view;
    }

    @Override
    public void onResume() {

        // Let the container fragment know to show the tab controls
        super.onResume();

        showTabController(true);
        setDefaultActionBarBackground();
        showActionBarTitle(null);

        // Relies on tabLayout having been set in onCreateView before resume.
        tabLayout.getChildAt(0).setActivated(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses every page created so far that is still resumed.
        for(FlowTabFragment tabFragment : tabFragments) {
            if(tabFragment != null && tabFragment.isResumed()) {
                tabFragment.onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        if(isActive()) {
            viewPager = null;
            tabLayout = null;
            sectionsPagerAdapter = null;
        }
        super.onDestroy();
    }
}
