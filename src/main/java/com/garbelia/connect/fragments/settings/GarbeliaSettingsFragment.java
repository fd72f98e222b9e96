/*
 * Hosts the three settings tabs (account, support/dealer and app) in a ViewPager kept in sync with
 * a TabLayout. The tab fragments live in a fixed array indexed by SettingsIndex ordinal, and the
 * pager adapter returns entries from it, creating any that are null. The tab listener moves the
 * pager; for the account tab it also calls onSelect and sets the selected flag, and it clears that
 * flag when the tab is unselected. onCreateView sets _viewCreatedConfirmed, which lets getItem
 * mark the account tab selected once, and onPause forwards a pause to each tab fragment.
 */
package com.garbelia.connect.fragments.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garbelia.connect.R;
import com.garbelia.connect.fragments.MainActivityDelegateFragment;
import com.garbelia.connect.model.FirebaseFunctions;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

//this class contains all Settings tabs, Account, Dealer ID, and App
public class GarbeliaSettingsFragment extends MainActivityDelegateFragment implements
        View.OnClickListener, GarbeliaSettingsAccountFrag.FragmentCommunicator
{
    private static final String LOG_TAG = "Cul-SettingsFrag";
    /**
     * Must match the three tabs added to the TabLayout and the length of _tabFragments; the
     * adapter's getItem handles positions 0 to 2.
     */
    private static final int MAX_NO_TABS = 3;
    private View mView;
    private Typeface _rubikRegular;
    /**
     * A one-shot flag: onCreateView sets it, and getItem(0) consumes it to mark the account tab
     * selected.
     */
    private boolean _viewCreatedConfirmed;
    /**
     * Defaults to 0 (the account tab); only the private constructor changes it, and onCreateView
     * applies it to the pager.
     */
    private int _selectedTab = 0;
    /**
     * The ordinals 0, 1 and 2 follow the order in which the tabs are added; the listener compares
     * against AccountTab.ordinal().
     */
    private enum SettingsIndex {AccountTab, DealerTab, AppTab};

    public static GarbeliaSettingsFragment newInstance()
    {
        return new GarbeliaSettingsFragment();
    }
    /**
     * The tab constructor is private; the system alone uses the public one, to re-create the screen.
     */
    public static GarbeliaSettingsFragment newInstance(int selectedTab) { return new GarbeliaSettingsFragment(selectedTab); }

    /**
     * With this constructor _selectedTab stays 0, so a screen created this way opens on the
     * account tab.
     */
    public GarbeliaSettingsFragment() {
        _viewCreatedConfirmed = false;
    }

    private GarbeliaSettingsFragment(int selectedTab) {
        this();
        _selectedTab = selectedTab;
    }
  
    /**
     * Field initializers run before the constructor body, so each instance builds its own three
     * tab fragments in SettingsIndex order.
     */
    private final Fragment[] _tabFragments = {GarbeliaSettingsAccountFrag.newInstance(), new DealerIdSettingsFragment(), new AppSettingsFragment()};
    SettingsSectionsPagerAdapter _sectionsPagerAdapter = null;
    ViewPager _viewPager = null;
    TabLayout _tabLayout = null;

    private void setupTabLayoutViewPager() {
        // Uses the child fragment manager, so the tab fragments are nested inside this fragment.
        _sectionsPagerAdapter = new SettingsSectionsPagerAdapter(getChildFragmentManager(), MAX_NO_TABS);
        _viewPager = mView.findViewById(R.id.vpPager);
        _viewPager.setAdapter(_sectionsPagerAdapter);

        _tabLayout = mView.findViewById(R.id.tlTabs);
        _tabLayout.addTab(_tabLayout.newTab().setText(R.string.settings_account_tab_label));
        _tabLayout.addTab(_tabLayout.newTab().setText(R.string.settings_support_tab_label));
        _tabLayout.addTab(_tabLayout.newTab().setText(this.getString(R.string.settings_app_tab_label)));
        _tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        //apply the Rubik font and text size to each tab's label
        ViewGroup slidingTabStrip = (ViewGroup) _tabLayout.getChildAt(0);
        // This walk assumes the TabLayout's first child is a ViewGroup holding one ViewGroup per
        // tab. Each TextView found inside gets the Rubik font at size 14.
        int tabCount = slidingTabStrip.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tab = (ViewGroup) slidingTabStrip.getChildAt(i);
            int tabChildCount = tab.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(_rubikRegular);
                    ((TextView) tabViewChild).setTextSize(14);
                }
            }
        }

        // Swipes update the selected tab here, and the tab listener below moves the pager, so the
        // two stay in step in both directions.
        _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        _tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // The pager moves before the null check, so the page changes even when no fragment
                // exists at that position.
                _viewPager.setCurrentItem(tab.getPosition());

                // the tab fragment may not exist yet
                if(_tabFragments[tab.getPosition()] == null) return;

                //communicate to our account tab that it is being selected, so it can refresh user profile info.
                if(tab.getPosition() == SettingsIndex.AccountTab.ordinal()) {
                    ((GarbeliaSettingsAccountFrag)_tabFragments[tab.getPosition()]).onSelect();
                    ((GarbeliaSettingsAccountFrag)_tabFragments[tab.getPosition()]).setTabSelected(true);

                    setActionBarTitle(GarbeliaSettingsFragment.this.getString(R.string.settings_title));
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // the tab fragment may not exist yet
                if(_tabFragments[tab.getPosition()] == null) return;

                if(tab.getPosition() == SettingsIndex.AccountTab.ordinal())
                    ((GarbeliaSettingsAccountFrag)_tabFragments[tab.getPosition()]).setTabSelected(false);
                _tabFragments[tab.getPosition()].onPause(); //not sure we should call this
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // Reselecting the account tab runs another profile refresh without changing its
                // selected flag.
                _viewPager.setCurrentItem(tab.getPosition());

                // the tab fragment may not exist yet
                if(_tabFragments[tab.getPosition()] == null) return;

                if(tab.getPosition() == SettingsIndex.AccountTab.ordinal()) {
                    Log.d(LOG_TAG, "onTabReselected: position " + tab.getPosition() + ", account tab");
                    ((GarbeliaSettingsAccountFrag)_tabFragments[tab.getPosition()]).onSelect();
                }
            }
        });
    }

    /**
     * An inner class, so it reads and fills the outer fragment's _tabFragments array and its
     * _viewCreatedConfirmed flag.
     */
    public class SettingsSectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        FragmentManager mFm;
        int mNumOfTabs; 

        SettingsSectionsPagerAdapter(final FragmentManager fm, int numOfTabs)
        {
            super(fm);
            mFm = fm;
            mNumOfTabs = numOfTabs;
        }

        @Override
        public int getCount()
        {
            return mNumOfTabs;
        }

        @Override
        public Fragment getItem(final int position)
        {
            switch (position)
            {
                case 0:
                    // A missing account fragment is created here and given this fragment as its
                    // communicator.
                    if(_tabFragments[position] == null) {
                        _tabFragments[position] = GarbeliaSettingsAccountFrag.newInstance();
                        ((GarbeliaSettingsAccountFrag)_tabFragments[position]).setCommunicator(GarbeliaSettingsFragment.this);
                    }
                        
                    // the first time the view is created, mark the account tab as selected
                    if(GarbeliaSettingsFragment.this._viewCreatedConfirmed) {
                        // Cleared at once, so only the first getItem(0) after onCreateView marks
                        // the account tab selected.
                        GarbeliaSettingsFragment.this._viewCreatedConfirmed = false;
                        ((GarbeliaSettingsAccountFrag)_tabFragments[position]).setTabSelected(true);
                    }
                    break;

                case 1:
                    if(_tabFragments[position] == null) _tabFragments[position] = new DealerIdSettingsFragment();
                    break;
                case 2:
                    if(_tabFragments[position] == null) _tabFragments[position] = new AppSettingsFragment();
                    break;
                    
                default:
                    // Any position outside 0 to 2 returns null.
                    return null;
            }
            return _tabFragments[position];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FirebaseFunctions.getInstance().logScreenEvent("AccountSettings-Container");

        mView = inflater.inflate(R.layout.garbelia_settings, container, false);
        // The font must be loaded before setupTabLayoutViewPager applies it to the tab labels.
        // Locale.US keeps the asset path format independent of the device locale.
        _rubikRegular = Typeface.createFromAsset(getContext().getAssets(),
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        setupTabLayoutViewPager();

        // The one-shot flag is set after the pager is configured; getItem(0) reads it whenever the
        // adapter next builds the account tab.
        _viewPager.setCurrentItem(_selectedTab);
        _viewCreatedConfirmed = true;

        return mView;
    }

    @Override
    public void onResume()
    {
        // Each resume resets the action bar background and title, clears the overflow icon and
        // disables the drawer menu.
        setDefaultActionBarBackground();
        showActionBarTitle(getString(R.string.settings_title));
        clearOverflowIcon();
        disableDrawerMenu();

        super.onResume();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void fragmentDetached(String fragmentTag) {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses each tab fragment in the array that is not null.
        if(_tabFragments != null) for(Fragment frag : _tabFragments) {
            if(frag != null) frag.onPause();
        }
    }

    @Override
    public void onDestroy()
    {
        // The view references are cleared only when isActive() returns true; super.onDestroy and
        // disableDrawerMenu run in every case.
        if (isActive()) {
            _viewPager = null;
            _tabLayout = null;
            _sectionsPagerAdapter = null;
        }
        super.onDestroy();
        disableDrawerMenu();
    }

}
