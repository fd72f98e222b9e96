/*
 * Builds the Flow screen as three swipeable pages (Now, 24-Hour, Week) under a tab strip.
 * onCreateView inflates the layout and calls setupTabLayoutViewPager, which attaches a
 * FlowSectionsPagerAdapter, adds the three tabs, restyles their labels and links tab taps with
 * page swipes. The adapter creates or reuses each page fragment and records it in _tabFragments,
 * and the tab listener reads that array to tell a page it was selected, reselected or unselected.
 * onResume updates MainActivity's action bar for this screen, and onPause forwards the pause to
 * any page that is still resumed.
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
 * This Fragment handles the drawing for the "Flow" tab, which shows the Now, 24-Hour and Week
 * flow pages in a tabbed view pager.
 */
public class GarbeliaFlowFragment extends Fragment implements View.OnClickListener {
    private final static String LOG_TAG = "Cul-FlowFragment";

    protected GarbeliaFlowNowPageFrag _flowNowFrag;
    protected GarbeliaFlow24HourPageFrag _flow24HourFrag;
    protected GarbeliaFlowWeekPageFrag _flowWeekFrag;

    private View mView;
    /**
     * Starts as three null entries, because the page fields are still null when this initializer
     * runs. The adapter fills slot n with the fragment at pager position n, and the tab listener
     * casts each slot by that position.
     */
    private Fragment[] _tabFragments = {_flowNowFrag, _flow24HourFrag, _flowWeekFrag};

    /**
     * One-shot flag. onCreateView raises it after setup, and the next getItem(0) consumes it to
     * mark the Now page as selected.
     */
    private boolean _viewCreatedConfirmed;

    FlowSectionsPagerAdapter _sectionsPagerAdapter = null;
    ViewPager _viewPager = null;
    TabLayout _tabLayout = null;

    /**
     * Ordinals 0, 1 and 2 are compared with tab positions, so this order must match the tab order
     * and the adapter's switch cases. A mismatch would make the listener's casts throw
     * ClassCastException.
     */
    private enum FlowTabIndex { FlowNowTab, Flow24Tab, FlowWeekTab }

    /**
     * Create a new instance of the <code>GarbeliaFlowFragment</code>.
     *
     * @return a new instance of <code>GarbeliaFlowFragment</code>.
     */
    public static GarbeliaFlowFragment newInstance() {
        GarbeliaFlowFragment fragment = new GarbeliaFlowFragment();
        return fragment;
    }

    /**
     * Also serves as the pager's page count. It must stay equal to the number of tabs added, the
     * number of enum values and the length of _tabFragments, or a position would index past the
     * array.
     */
    private static final int MAX_NO_TABS = 3;

    public GarbeliaFlowFragment() { }

    private void setupTabLayoutViewPager() {
        if(_viewPager != null) {
            // On a repeat call after the view was recreated, this logs the adapter left over from
            // the previous view. A new adapter and three new tabs are still built below.
            Log.d(LOG_TAG,"setupTabLayoutViewPager: "+_viewPager.getAdapter() );
        }

        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        _sectionsPagerAdapter = new FlowSectionsPagerAdapter(getChildFragmentManager(), MAX_NO_TABS);
        _viewPager = (ViewPager) mView.findViewById(R.id.pager);
        _viewPager.setAdapter(_sectionsPagerAdapter);

        // retrieve the TabLayout for add tabs and TabLayout.Tab etc.
        _tabLayout = (TabLayout) mView.findViewById(R.id.tabs);
        // Tabs are added in positions 0, 1 and 2, in the same order as the adapter's pages.
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.now_flow_page)));
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.hour_flow_page)));
        _tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.week_flow_page)));
        _tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        if (getActivity() != null) {
            //Access the assets using the getAssets method
            AssetManager am = getActivity().getApplicationContext().getAssets();

            // The Locale.US format resolves to the asset path "fonts/Rubik-Regular.ttf".
            Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
            // The TabLayout's first child is the strip that holds one view per tab. Every TextView
            // inside each tab view gets the font and a 14sp size.
            ViewGroup vg = (ViewGroup) _tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        if (rubik_reg != null) {
                            ((TextView) tabViewChild).setTypeface(rubik_reg);
                        }
                        ((TextView) tabViewChild).setTextSize(14);
                    }
                }
            }
        } else {
            Log.e(LOG_TAG,"setupTabLayoutViewPager: unable to setup the garbelia specific typeface");
        }

        // this is what enables the tab to be able to be selected
        _viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));

        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(LOG_TAG,"onTabSelected: position - "+tab.getPosition());
                _viewPager.setCurrentItem(tab.getPosition());

                // A page that the adapter has not built yet is skipped, so selecting its tab only
                // moves the pager.
                if(_tabFragments[tab.getPosition()] != null) {
                    if (tab.getPosition() == FlowTabIndex.FlowNowTab.ordinal()) {
                        GarbeliaFlowNowPageFrag temp_frag = ((GarbeliaFlowNowPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(true);
                        temp_frag.onSelect();
                    }

                    if (tab.getPosition() == FlowTabIndex.Flow24Tab.ordinal()) {
                        GarbeliaFlow24HourPageFrag temp_frag = ((GarbeliaFlow24HourPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(true);
                        temp_frag.onSelect();
                    }

                    if (tab.getPosition() == FlowTabIndex.FlowWeekTab.ordinal()) {
                        GarbeliaFlowWeekPageFrag temp_frag = ((GarbeliaFlowWeekPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(true);
                        temp_frag.onSelect();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(LOG_TAG,"onTabUnselected: position - "+tab.getPosition());

                if(_tabFragments[tab.getPosition()] != null) {
                    if (tab.getPosition() == FlowTabIndex.FlowNowTab.ordinal()) {
                        GarbeliaFlowNowPageFrag temp_frag = ((GarbeliaFlowNowPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(false);
                    }
                    if (tab.getPosition() == FlowTabIndex.Flow24Tab.ordinal()) {
                        GarbeliaFlow24HourPageFrag temp_frag = ((GarbeliaFlow24HourPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(false);
                    }

                    if (tab.getPosition() == FlowTabIndex.FlowWeekTab.ordinal()) {
                        GarbeliaFlowWeekPageFrag temp_frag = ((GarbeliaFlowWeekPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(false);
                    }
                    // Besides clearing the selected flag, this pauses the page fragment directly
                    // when the user leaves its tab.
                    _tabFragments[tab.getPosition()].onPause();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(LOG_TAG,"onTabReselected");
                // Reselecting repeats the selection steps, so onSelect runs again on a page that
                // is already showing.
                _viewPager.setCurrentItem(tab.getPosition());

                if(_tabFragments[tab.getPosition()] != null) {
                    if (tab.getPosition() == FlowTabIndex.FlowNowTab.ordinal()) {
                        GarbeliaFlowNowPageFrag temp_frag = ((GarbeliaFlowNowPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(true);
                        temp_frag.onSelect();
                    }

                    if (tab.getPosition() == FlowTabIndex.Flow24Tab.ordinal()) {
                        GarbeliaFlow24HourPageFrag temp_frag = ((GarbeliaFlow24HourPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(true);
                        temp_frag.onSelect();
                    }

                    if (tab.getPosition() == FlowTabIndex.FlowWeekTab.ordinal()) {
                        GarbeliaFlowWeekPageFrag temp_frag = ((GarbeliaFlowWeekPageFrag) _tabFragments[tab.getPosition()]);
                        temp_frag.setTabSelected(true);
                        temp_frag.onSelect();
                    }
                }
            }
        });
    }

    /**
     * FragmentStatePagerAdapter calls getItem only when it has no saved fragment for a position.
     * instantiateItem therefore also writes into _tabFragments, so the array holds the fragment
     * actually attached, including one restored from saved state.
     */
    public class FlowSectionsPagerAdapter extends FragmentStatePagerAdapter {
        FragmentManager mFm;
        int mNumOfTabs;

        FlowSectionsPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mFm = fm;
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Each case reuses the fragment already in its slot and creates one only when the slot
            // is null. Any position outside 0 to 2 returns null.
            switch (position) {
                case 0:
                    Log.d(LOG_TAG,"getItem: Returning new instance of Fragment Page Now");
                    if(_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaFlowNowPageFrag.newInstance();
                    }
                    // The flag is cleared right away, so only the first page-0 request after
                    // onCreateView marks the Now page as selected.
                    if(_viewCreatedConfirmed) { _viewCreatedConfirmed = false;
                        ((GarbeliaFlowNowPageFrag)_tabFragments[position]).setTabSelected(true);
                    }
                    fragment = _tabFragments[position];
                    break;
                case 1:
                    Log.d(LOG_TAG,"getItem: Returning new instance of Fragment Page 24-Hour");
                    if(_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaFlow24HourPageFrag.newInstance();
                    }
                    fragment = _tabFragments[position];
                    break;
                case 2:
                    Log.d(LOG_TAG,"getItem: Returning new instance of Fragment Page Week");
                    if(_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaFlowWeekPageFrag.newInstance();
                    }
                    fragment = _tabFragments[position];
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Overwrites the slot with whatever the superclass returned, whether it was freshly
            // made by getItem or taken back from the fragment manager.
            _tabFragments[position] = (Fragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        // Passes attachToRoot false because the fragment manager attaches the returned view
        // itself. mView must be set before setup, which looks up the pager and tabs in it.
        mView = inflater.inflate(R.layout.garbelia_flow_tab, container, false);
        setupTabLayoutViewPager();
        _viewCreatedConfirmed = true;

        return mView;
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();

        // Relies on MainActivity.getInstance() returning a live activity whenever this fragment
        // resumes.
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        // This will select the current tab
        MainActivity.getInstance().updateActionBar(R.id.llFlow);

        MainActivity.getInstance().setActionBarUnitType(getString(R.string.garbelia_softener_system_designator));

        // Marks the tab strip as activated on every resume. It depends on onCreateView having
        // already built _tabLayout.
        _tabLayout.getChildAt(0).setActivated(true);
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");

        super.onPause();

        // Passes pause on to every page created so far that is still resumed. Pages never built
        // stay null and are skipped.
        if(_tabFragments != null) {
            for (Fragment frag : _tabFragments) {
                if (frag != null && frag.isResumed()) {
                    frag.onPause();
                }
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
        // When MainActivity._activityActive is false, this only logs. Otherwise it drops the
        // references to the pager, tabs and adapter, and the next onCreateView builds them again.
        if(!MainActivity._activityActive) {
            Log.i(LOG_TAG, "onDestroy:");
        } else {
            Log.i(LOG_TAG, "onDestroy: - empty view pager");
            _viewPager = null;
            _tabLayout = null;
            _sectionsPagerAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG, "onDetach:");
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // While the left drawer menu is open, the click is logged and dropped before any handling.
        if ( MainActivity.getInstance().isDrawerMenuOpen() ) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
            return;
        }

    }
}
