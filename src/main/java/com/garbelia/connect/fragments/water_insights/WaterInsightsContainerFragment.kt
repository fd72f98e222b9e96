/*
 * Shows two water insight pages in a pager, with tabs, swiping and an empty state that follow the
 * device list. onCreateView connects the pager to StateAdapter and the tab titles, then recomputes
 * visibility on each device list update. The selected page is written back into startTab, so the
 * next update reopens it. onPause saves the scroll offset and onResume restores it.
 */
package com.garbelia.connect.fragments.water_insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class WaterInsightsContainerFragment(var startTab : Int = 0) : MainActivityDelegateFragment() {

    /**
     * Looked up by pager position in the mediator below, so entry 0 titles page 0 and entry 1
     * titles page 1.
     */
    private val tabTitles = arrayOf(
        R.string.drinking_water_title,
        R.string.working_water_title
    )

    private var scrollView: NestedScrollView? = null
    /**
     * Null until the first onPause, so the first onResume leaves the scroll position alone.
     */
    private var preservedScroll: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_water_insights_container, container, false)
        val layout = view.findViewById<TabLayout>(R.id.tabs)
        val pager = view.findViewById<ViewPager2>(R.id.pager)
        scrollView = view.findViewById(R.id.scrollView)

        val adapter = StateAdapter(this)
        pager.adapter = adapter

        TabLayoutMediator(layout, pager) { tab, position ->
            tab.text = getString(tabTitles[position])
        }.attach()

        GarbeliaDataModel.getInstance().addDeviceListObserver(viewLifecycleOwner) {
            val hasSoftener = it.any { it is GarbeliaSoftenerDeviceBase }
            val hasPurifier = it.any { it is GarbeliaPurifierDeviceBase }

            // Tabs show only when both types are present; with one type the pager stays visible
            // but swiping is off, e.g. softener only gives tabs GONE, pager VISIBLE, input
            // disabled.
            layout.visibility = if (hasPurifier && hasSoftener) View.VISIBLE else View.GONE
            pager.visibility = if (hasPurifier || hasSoftener) View.VISIBLE else View.GONE
            pager.isUserInputEnabled = hasPurifier && hasSoftener

            val noDevices = view.findViewById<View>(R.id.no_devices)
            val devices = view.findViewById<View>(R.id.with_devices)
            // With no softener and no purifier, the no_devices view replaces the with_devices
            // view.
            noDevices.visibility = if (!hasPurifier && !hasSoftener) View.VISIBLE else View.GONE
            devices.visibility = if (!hasPurifier && !hasSoftener) View.GONE else View.VISIBLE

            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Records the page the user picked so the next device list update selects it
                    // again.
                    startTab = position
                }
            })

            // With a single device type only its own tab is shown
            val startTabForSetup = if (hasSoftener && hasPurifier) startTab else if (hasSoftener) 1 else 0

            // Passing false switches pages without a scroll animation.
            pager.setCurrentItem(startTabForSetup, false)
        }

        val addButton = view.findViewById<Button>(R.id.add_button)
        addButton.setOnClickListener {
            startConnectionProcess()
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // If scrollView is null, preservedScroll becomes null and onResume skips the restore.
        preservedScroll = scrollView?.scrollY
    }

    override fun onResume() {
        super.onResume()
        showTabController(false)
        setDefaultActionBarBackground()
        showActionBarTitle(getString(R.string.water_insights_title))

        preservedScroll?.let { scroll ->
            scrollView?.scrollY = scroll
        }
    }
}
