/*
 * Hosts a three-page ViewPager tied to a TabLayout for the status, week and life filter pages. The
 * inner FragmentStatePagerAdapter creates each page lazily and caches it in _tabFragments at the
 * index of its FilterTabIndex ordinal. The tab listeners use that cache to mark a page selected or
 * unselected and to call its onSelect. onCreateView inflates the layout and wires the tabs and
 * pager. onResume sets up MainActivity's action bar for this tab, and onPause passes the pause on
 * to any pages that are still resumed.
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

public class GarbeliaFilterFragment extends Fragment implements  View.OnClickListener {
    /**
     * Ordinals 0, 1 and 2 must match the order in which the tabs are added and the getItem switch
     * cases, because tab positions are compared against these ordinals.
     */
    private enum FilterTabIndex { FilterStatusTab, FilterWeekTab, FilterLifeTab }
    /**
     * Passed to the adapter as its page count, so the pager only asks for positions 0 to 2.
     */
    private static final int MAX_NO_TABS = 3;

    protected GarbeliaFilterStatusPageFrag _filterStatusFrag;
    protected GarbeliaFilterWeekPageFrag _filterWeekFrag;
    protected GarbeliaFilterLifePageFrag _filterLifeFrag;

    /**
     * Field initializers run in declaration order, and the three fields above are still null at
     * this point, so the array starts as three nulls with a fixed length of 3. Its entries are
     * filled later by getItem and instantiateItem.
     */
    private Fragment[ ] _tabFragments = { _filterStatusFrag, _filterWeekFrag, _filterLifeFrag };

    FilterSectionsPagerAdapter _sectionsPagerAdapter = null;
    ViewPager _viewPager = null;
    TabLayout _tabLayout = null;

    private static final String LOG_TAG = "Cul-FilterFragment";

	/**
	 * One-shot flag set after onCreateView wires the tabs. getItem for position 0 uses it to mark
	 * the status page selected, because the first tab is selected as it is added, before the tab
	 * listener that would normally do this is attached.
	 */
	private boolean _viewCreatedConfirmed;
	private View mView;

	/**
     * Construct and return a new instance of this fragment
     *
     * @return the new instance of this fragment
     */
    public static GarbeliaFilterFragment newInstance() {
        return new GarbeliaFilterFragment();
    }
    
	/**
	 * Reads views from mView, so it must run after inflation; onCreateView calls it once per
	 * created view.
	 */
	private void setupTabLayoutViewPager() {
		// Only logs the adapter of a pager left from an earlier view; the pager is then replaced
		// with the one from the new view.
		if(_viewPager != null)
			Log.d(LOG_TAG, "setupTabLayoutViewPager: "+_viewPager.getAdapter());
		
        _viewPager = (ViewPager) mView.findViewById(R.id.pager);
		if(_tabFragments.length > 0) {
			// Uses the child fragment manager so the page fragments belong to this fragment rather
			// than to the activity.
			_sectionsPagerAdapter = new FilterSectionsPagerAdapter(getChildFragmentManager(), MAX_NO_TABS);
			_viewPager.setAdapter(_sectionsPagerAdapter);
		}
				
		_tabLayout = (TabLayout) mView.findViewById(R.id.tabs);
		
		// Tabs are added in the same order as FilterTabIndex, so tab position n shows page n.
		_tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.now_filter_page)));
		_tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.week_filter_page)));
		_tabLayout.addTab(_tabLayout.newTab().setText(getString(R.string.life_filter_page)));
		
		_tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		
		// Applies the font by walking the TabLayout's own child views: child 0 holds one ViewGroup
		// per tab, and each TextView inside a tab gets the font and size 14.
		if (getActivity() != null) {
			AssetManager am = getActivity().getApplicationContext().getAssets();
			Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

			ViewGroup vg = (ViewGroup) _tabLayout.getChildAt(0);
			int tabsCount = vg.getChildCount();
			for (int j = 0; j < tabsCount; j++) {
				ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
				int tabChildCount = vgTab.getChildCount();
				for (int i = 0; i < tabChildCount; i++) {
					View tabViewChild = vgTab.getChildAt(i);
					if (tabViewChild instanceof TextView) {
						if(rubik_reg != null) {
							((TextView) tabViewChild).setTypeface(rubik_reg);
						}
						((TextView) tabViewChild).setTextSize(14);
					}
				}
			}
		} else {
			Log.d(LOG_TAG, "setupTabLayoutViewPager: unable to get the garbelia specific typeface");
		}
        // Keeps the two views in step both ways: pager swipes move the tab indicator here, and tab
        // taps move the pager in the listener below.
        _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
		
        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
              		if(_tabFragments.length > 0) {
						Log.d(LOG_TAG, "onTabSelected: position - " + tab.getPosition());
						_viewPager.setCurrentItem(tab.getPosition());
						// The entry is null if the pager has not created that page yet; in that
						// case only the pager moves.
						if (_tabFragments[tab.getPosition()] != null) {
							// The cast is chosen by position, and it holds because getItem stores
							// a page of exactly that type at each index.
							if (tab.getPosition() == FilterTabIndex.FilterStatusTab.ordinal()) {
								GarbeliaFilterStatusPageFrag temp_frag = (GarbeliaFilterStatusPageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(true);
								temp_frag.onSelect();
							}
							if (tab.getPosition() == FilterTabIndex.FilterWeekTab.ordinal()) {
								GarbeliaFilterWeekPageFrag temp_frag = (GarbeliaFilterWeekPageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(true);
								temp_frag.onSelect();
							}
							if (tab.getPosition() == FilterTabIndex.FilterLifeTab.ordinal()) {
								GarbeliaFilterLifePageFrag temp_frag = (GarbeliaFilterLifePageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(true);
								temp_frag.onSelect();
							}
						}
					} else {
						Log.d(LOG_TAG, "onTabSelected: tab fragments array empty");
					}
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
              		if(_tabFragments.length > 0) {
						Log.d(LOG_TAG, "onTabUnselected: position - " + tab.getPosition());
						if (_tabFragments[tab.getPosition()] != null) {
							if (tab.getPosition() == FilterTabIndex.FilterStatusTab.ordinal()) {
								GarbeliaFilterStatusPageFrag temp_frag = (GarbeliaFilterStatusPageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(false);
							}
							if (tab.getPosition() == FilterTabIndex.FilterWeekTab.ordinal()) {
								GarbeliaFilterWeekPageFrag temp_frag = (GarbeliaFilterWeekPageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(false);
							}
							if (tab.getPosition() == FilterTabIndex.FilterLifeTab.ordinal()) {
								GarbeliaFilterLifePageFrag temp_frag = (GarbeliaFilterLifePageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(false);
							}
							// After clearing the selected flag, calls the page's onPause directly,
							// outside the fragment manager's own lifecycle calls.
							_tabFragments[tab.getPosition()].onPause();
						}
					} else {
						Log.d(LOG_TAG, "onTabUnselected: - tab fragments array empty");
					}
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
					// Repeats the selection steps, so tapping the current tab again runs that
					// page's onSelect once more.
					if(_tabFragments.length > 0) {
						Log.d(LOG_TAG, "onTabReselected");
						_viewPager.setCurrentItem(tab.getPosition());
						if (_tabFragments[tab.getPosition()] != null) {
							if (tab.getPosition() == FilterTabIndex.FilterStatusTab.ordinal()) {
								GarbeliaFilterStatusPageFrag temp_frag = (GarbeliaFilterStatusPageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(true);
								temp_frag.onSelect();
							}
							if (tab.getPosition() == FilterTabIndex.FilterWeekTab.ordinal()) {
								GarbeliaFilterWeekPageFrag temp_frag = (GarbeliaFilterWeekPageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(true);
								temp_frag.onSelect();
							}
							if (tab.getPosition() == FilterTabIndex.FilterLifeTab.ordinal()) {
								GarbeliaFilterLifePageFrag temp_frag = (GarbeliaFilterLifePageFrag) _tabFragments[tab.getPosition()];
								temp_frag.setTabSelected(true);
								temp_frag.onSelect();
							}
						}
					} else {
						Log.d(LOG_TAG, "onTabReselected: tab fragments array empty");
					}
                }
            });
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreateView:");

		mView = inflater.inflate(R.layout.garbelia_filter_tab, container, false);

		setupTabLayoutViewPager();

		_viewCreatedConfirmed = true;

		return mView;
	}
	
	/**
	 * Non-static inner class, so it reads and fills the outer _tabFragments and clears
	 * _viewCreatedConfirmed.
	 */
	public class FilterSectionsPagerAdapter extends FragmentStatePagerAdapter {
        FragmentManager mFm;
		int mNumOfTabs;

		FilterSectionsPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            mFm = fm;
			mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
			Fragment fragment = null;
			// An empty cache makes getItem return null for every position.
			if(_tabFragments.length == 0) {
				Log.e(LOG_TAG, "getItem: tab fragments array empty");
				return fragment;
			}
            switch (position) {
                case 0:
                    Log.d(LOG_TAG, "getItem: Returning new instance of Fragment Page Now");
					// A page is created only on its first request and the cached instance is
					// returned after that; for example, the first call for position 1 creates the
					// week page and later calls return the same object.
					if(_tabFragments[position] == null) {
						_tabFragments[position] = GarbeliaFilterStatusPageFrag.newInstance();
					}
					// Only the first status-page request after a view creation marks it selected,
					// because the flag is cleared here.
					if(_viewCreatedConfirmed) {
						_viewCreatedConfirmed = false;
						((GarbeliaFilterStatusPageFrag) _tabFragments[position]).setTabSelected(true);
					}
					fragment = _tabFragments[position];
					break;
                case 1:
                    Log.d(LOG_TAG, "getItem: Returning new instance of Fragment Page 24-Hour");
					if(_tabFragments[position] == null) {
						_tabFragments[position] = GarbeliaFilterWeekPageFrag.newInstance();
                    }
					fragment = _tabFragments[position];
					break;
                case 2:
                    Log.d(LOG_TAG, "getItem: Returning new instance of Fragment Page Week");
					if(_tabFragments[position] == null) {
                       	_tabFragments[position] = GarbeliaFilterLifePageFrag.newInstance();
                    }
					fragment = _tabFragments[position];
					break;
                // Any position other than 0 to 2 falls through and returns null; getCount keeps
                // the pager within that range.
                default:
                    Log.e(LOG_TAG, "getItem: invalid view pager index");
            }
			return fragment;
        }

        @Override
        public int getCount() {
        	return mNumOfTabs;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored from saved state skip getItem, so cache whatever the pager hands back.
			Object item = super.instantiateItem(container, position);
			// Without this, tab listeners would find null or outdated entries for pages the pager
			// restored on its own.
			_tabFragments[position] = (Fragment) item;
			return item;
        }
    }
                    
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();

        // Runs on every resume, so returning to this screen sets MainActivity's controller, logo,
        // action bar selection and unit label again.
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        MainActivity.getInstance().updateActionBar(R.id.llFilterTab);
		MainActivity.getInstance().setActionBarUnitType(getString(R.string.garbelia_purifier_system_designator));
        // Relies on _tabLayout having been set in onCreateView; child 0 is the strip that holds
        // the tab views.
        _tabLayout.getChildAt(0).setActivated(true);
    }
    
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        // Forwards onPause to each page created so far that is still resumed.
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

	/**
	 * mView, _viewPager and _tabLayout stay referenced after the view is destroyed; only onDestroy
	 * clears the pager, tabs and adapter.
	 */
	@Override
	public void onDestroyView() {
		Log.i(LOG_TAG, "onDestroyView:");
		super.onDestroyView();
	}

    @Override
    public void onDestroy() {
		// The pager, tabs and adapter are set to null only while MainActivity reports itself
		// active; otherwise this method only logs.
		if(!MainActivity._activityActive) {
			Log.i(LOG_TAG, "onDestroy:");
		} else  {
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
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            // Ignore clicks while the drawer is open
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
            return;
        }
        
    }      
}
