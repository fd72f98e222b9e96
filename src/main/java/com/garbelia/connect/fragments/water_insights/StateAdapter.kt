/*
 * Gives a ViewPager2 two pages: position 0 creates DrinkingWaterInsightsFragment and 1 creates
 * WorkingWaterInsightsFragment. getItemCount must match the positions handled in createFragment.
 */
package com.garbelia.connect.fragments.water_insights

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

internal class StateAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> DrinkingWaterInsightsFragment()
            1 -> WorkingWaterInsightsFragment()
            else -> throw IllegalArgumentException(position.toString())
        }
    }
}
