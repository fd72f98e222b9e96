/*
 * Hosts a three-page tab screen for the status, week and life filter pages, where a TabLayout and
 * a ViewPager drive each other. onCreateView inflates the layout and builds the pager. The pager's
 * adapter creates each page when it is first needed and records the instance actually shown in
 * _tabFragments, so the tab listener can reach the live pages. Selecting a tab moves the pager,
 * marks the matching page selected and calls its onSelect; unselecting clears that flag and pauses
 * the page. Once the pager is laid out, it jumps to the start tab given at construction.
 */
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

public class GarbeliaFilterFragment extends MainActivityDelegateFragment
{
    /**
     * Ordinals match pager positions: 0 is status, 1 is week and 2 is life. The tab listener's
     * casts and the start-tab jump both depend on this order.
     */
    public enum FilterTabIndex { FilterStatusTab, FilterWeekTab, FilterLifeTab }

    private static final int MAX_NO_TABS = 3;

    /**
     * Page cache indexed by pager position. getItem fills it and instantiateItem overwrites it. An
     * entry stays null until the adapter first builds that page, and the tab listener checks for
     * null before casting.
     */
    private Fragment[]          _tabFragments = new Fragment[MAX_NO_TABS];
    private FilterTabIndex      startTab     = FilterTabIndex.FilterStatusTab;
    /**
     * Raised at the end of onCreateView and consumed by the next getItem(0). Only the status page
     * built right after view creation is pre-marked as selected.
     */
    private boolean             _viewCreatedConfirmed = false;

    /**
     * Any argument that is not a FilterTabIndex, null included, leaves the status tab as the start
     * tab.
     */
    public static GarbeliaFilterFragment newInstance(Object startWithTab) {
        return new GarbeliaFilterFragment(startWithTab);
    }

    public GarbeliaFilterFragment() {
        super();
        startTab = FilterTabIndex.FilterStatusTab;
    }

    public GarbeliaFilterFragment(Object startWithTab) {
        super();

        if (startWithTab instanceof FilterTabIndex)
            startTab = (FilterTabIndex)startWithTab;
    }

    FilterSectionsPagerAdapter  _sectionsPagerAdapter = null;
    ViewPager                   _viewPager = null;              // the view pager
    TabLayout                   _tabLayout = null;

    private View mView;

    /**
     * Needs mView to be inflated already. Wires the adapter, adds the three tab labels in
     * FilterTabIndex order, restyles them, then links the tabs and the pager in both directions.
     */
    private void setupTabLayoutViewPager() {
        _viewPager = mView.findViewById(R.id.pager);
        if (_tabFragments.length > 0) {
            // The child fragment manager makes the pages belong to this fragment, so they are
            // saved and restored with it.
            _sectionsPagerAdapter = new FilterSectionsPagerAdapter(getChildFragmentManager(), MAX_NO_TABS);
            _viewPager.setAdapter(_sectionsPagerAdapter);
        }
        _tabLayout = mView.findViewById(R.id.tabs);
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.now_filter_page)));
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.week_filter_page)));
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.life_filter_page)));
        _tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        if (getActivity() != null) {
            // The font is loaded from the app's assets on every setup. All restyling is skipped
            // while the fragment has no activity.
            Typeface tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            // Child 0 of the TabLayout is the strip holding one view per tab. Every TextView
            // inside a tab view gets the font and a text size of 14, which setTextSize(float)
            // reads as sp.
            ViewGroup vg = (ViewGroup) _tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        if (tf != null)
                            ((TextView) tabViewChild).setTypeface(tf);
                        ((TextView) tabViewChild).setTextSize(14);
                    }
                }
            }
        }

        // Swiping the pager moves the tab indicator and selects the matching tab. The listener
        // below handles the other direction, where a tab tap moves the pager.
        _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Moves the pager to the tapped position. If that page has already been built, it
            // casts the page to its class by position, marks it selected and calls onSelect so the
            // page loads its data.
            @Override
            public void onTabSelected(TabLayout.Tab tabItem) {
                if (_tabFragments.length > 0) {
                    _viewPager.setCurrentItem(tabItem.getPosition());
                    if (_tabFragments[tabItem.getPosition()] != null) {
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterStatusTab.ordinal()) {
                            GarbeliaFilterStatusPageFrag tabFragment = (GarbeliaFilterStatusPageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(true);
                            tabFragment.onSelect();
                        }
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterWeekTab.ordinal()) {
                            GarbeliaFilterWeekPageFrag tabFragment = (GarbeliaFilterWeekPageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(true);
                            tabFragment.onSelect();
                        }
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterLifeTab.ordinal()) {
                            GarbeliaFilterLifePageFrag tabFragment = (GarbeliaFilterLifePageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(true);
                            tabFragment.onSelect();
                        }
                    }
                }
            }

            // Clears the selected flag on the page being left and calls its onPause directly, so
            // the page stops its updates while another tab is shown. Pages that have not been
            // built yet are skipped.
            @Override
            public void onTabUnselected(TabLayout.Tab tabItem) {
                if (_tabFragments.length > 0) {
                    if (_tabFragments[tabItem.getPosition()] != null) {
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterStatusTab.ordinal()) {
                            GarbeliaFilterStatusPageFrag tabFragment = (GarbeliaFilterStatusPageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(false);
                        }
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterWeekTab.ordinal()) {
                            GarbeliaFilterWeekPageFrag tabFragment = (GarbeliaFilterWeekPageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(false);
                        }
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterLifeTab.ordinal()) {
                            GarbeliaFilterLifePageFrag tabFragment = (GarbeliaFilterLifePageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(false);
                        }

                        _tabFragments[tabItem.getPosition()].onPause();
                    }
                }
            }

            // Repeats the selection steps, so tapping the current tab again makes that page run
            // onSelect once more.
            @Override
            public void onTabReselected(TabLayout.Tab tabItem) {
                if (_tabFragments.length > 0) {
                    _viewPager.setCurrentItem(tabItem.getPosition());
                    if (_tabFragments[tabItem.getPosition()] != null) {
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterStatusTab.ordinal()) {
                            GarbeliaFilterStatusPageFrag tabFragment = (GarbeliaFilterStatusPageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(true);
                            tabFragment.onSelect();
                        }
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterWeekTab.ordinal()) {
                            GarbeliaFilterWeekPageFrag tabFragment = (GarbeliaFilterWeekPageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(true);
                            tabFragment.onSelect();
                        }
                        if (tabItem.getPosition() == GarbeliaFilterFragment.FilterTabIndex.FilterLifeTab.ordinal()) {
                            GarbeliaFilterLifePageFrag tabFragment = (GarbeliaFilterLifePageFrag) _tabFragments[tabItem.getPosition()];
                            tabFragment.setTabSelected(true);
                            tabFragment.onSelect();
                        }
                    }
                }
            }
        });
        // Posted so the jump runs after the pager is attached. When the pager moves, the
        // page-change listener selects the matching tab, which runs the listener above. The status
        // tab is already at position 0, so it relies instead on the selected flag set in getItem.
        _viewPager.post(() -> _viewPager.setCurrentItem(startTab.ordinal()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Logs the screen view every time the view is created, including after recreation.
        FirebaseFunctions.getInstance().logScreenEvent("PurifierTabs-Flow");

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.garbelia_filter_tab, container, false);

        // mView must be assigned before this call, because setup looks up the pager and tabs
        // inside it. The flag raised next is read later, when getItem builds page 0.
        setupTabLayoutViewPager();
        _viewCreatedConfirmed = true;

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTabController(true);
        setDefaultActionBarBackground();
        showActionBarTitle(null);
        // _tabLayout is set here because onCreateView runs before onResume. Child 0 is the strip
        // that holds the tab views.
        _tabLayout.getChildAt(0).setActivated(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_tabFragments != null) {
            // Forwards the pause to any cached page that is still resumed.
            for (Fragment frag : _tabFragments) {
                    if (frag != null && frag.isResumed())
                        frag.onPause();
            }
        }
    }

    @Override
    public void onDestroy() {
        // References are dropped only when isActive() returns true. onCreateView rebuilds the
        // pager, tabs and adapter whenever a new view is made.
        if (isActive()) {
            _viewPager = null;
            _tabLayout = null;
            _sectionsPagerAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * Fixed-size adapter over the three pages. It reads and writes the outer _tabFragments array,
     * so the cache and the pager share the same page instances.
     */
    public class FilterSectionsPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;
        FragmentManager mFm;

        FilterSectionsPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mFm = fm;
            this.mNumOfTabs = numOfTabs;
        }

        /**
         * The state adapter calls this only when the fragment manager has no instance for the
         * position. It returns the cached page if there is one and otherwise creates it; positions
         * outside 0–2 return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (_tabFragments.length == 0)      return null;
                    if (_tabFragments[position] == null) {
                        _tabFragments[position] = new GarbeliaFilterStatusPageFrag();
                    }
                    if (_viewCreatedConfirmed) {
                        _viewCreatedConfirmed = false;
                        ((GarbeliaFilterStatusPageFrag)_tabFragments[position]).setTabSelected(true);
                    }
                    return _tabFragments[position];
                case 1:
                    if (_tabFragments.length == 0)      return null;
                    if (_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaFilterWeekPageFrag.newInstance();
                    }
                    return _tabFragments[position];
                case 2:
                    if (_tabFragments.length == 0)      return null;
                    if (_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaFilterLifePageFrag.newInstance();
                    }
                    return _tabFragments[position];
                default:
                    return null;
            }
        }

        /**
         * When restoring state, the fragment manager can hand back a restored fragment without
         * calling getItem. Storing the result here keeps _tabFragments pointing at the page that
         * is really on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            _tabFragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Set from MAX_NO_TABS, which is 3, matching the three tabs added to the TabLayout.
            return mNumOfTabs;
        }
    }
}
