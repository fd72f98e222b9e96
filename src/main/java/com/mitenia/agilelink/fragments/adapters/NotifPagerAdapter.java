/*
 * Provides the two tabs of one device's notification screen, creating each tab's fragment on
 * demand from the shared device view model. Position 0 holds property notifications and position 1
 * holds device notifications.
 */
package com.mitenia.agilelink.fragments.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mitenia.agilelink.fragments.DeviceTabNotifFragment;
import com.mitenia.agilelink.fragments.PropertyTabNotifFragment;
import com.mitenia.agilelink.framework.ViewModel;

public class NotifPagerAdapter extends FragmentStatePagerAdapter {
    private final int mNumOfTabs;
    private final ViewModel _deviceModel;

    public NotifPagerAdapter(FragmentManager fm, int NumOfTabs, ViewModel deviceModel) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        _deviceModel = deviceModel;
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 and 1 produce a fragment; any other position returns null. The caller
        // must therefore pass at most two tabs, since getCount reports the caller's number
        // unchanged.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = PropertyTabNotifFragment.newInstance(_deviceModel);
                break;

            case 1:
                DeviceTabNotifFragment tab2 = DeviceTabNotifFragment.newInstance(_deviceModel);
                fragment = tab2;
                break;

        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
