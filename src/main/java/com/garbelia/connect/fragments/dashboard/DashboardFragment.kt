package com.garbelia.connect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions

/**
 * A null startPosition means no scroll.
 */
class DashboardFragment(private var startPosition: StartPosition? = null)
    : MainActivityDelegateFragment()
{
    enum class StartPosition {
        WORKING_WATER_WIDGET,
        DRINKING_WATER_WIDGET
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        FirebaseFunctions.instance.logScreenEvent("Dashboard")

        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer is bound to the view lifecycle, and each emission replaces the entire child
        // fragment stack.
        GarbeliaDataModel.instance.addDeviceListObserver(viewLifecycleOwner) {
            updateDeviceWidgets(it)
        }
    }

    override fun onResume() {
        super.onResume()
        activityDelegate?.showTabController(false)
        activityDelegate?.setDefaultActionBarBackground()
        activityDelegate?.showActionBarLogo()
    }

    private fun updateDeviceWidgets(systems: List<GarbeliaDevice>) {
        val childFragmentManager = childFragmentManager
        val ft = childFragmentManager.beginTransaction()
        val container = requireView().findViewById<LinearLayout>(R.id.container)

        // Removing all current children in the same transaction makes the new stack replace the
        // old one instead of being added below it.
        for (f in childFragmentManager.fragments) {
            ft.remove(f)
        }

        if (systems.isEmpty()) {
            ft.add(container.id, AddUnitFragment(), AddUnitFragment::class.simpleName)
        } else {
            // device widgets
            ft.add(container.id, SectionHeaderFragment(R.string.systems_section_header))
            for (system in systems) {
                // Aquasential and ClearLink share PurifierUnitFragment, Evolife and Avenew share
                // EvolifeUnitFragment, and any other type gets no widget.
                when (system.deviceType) {
                    GarbeliaDataModel.GarbeliaDeviceType.SmartHE ->
                        ft.add(container.id, GBXUnitFragment.newInstance(system.dsn))
                    GarbeliaDataModel.GarbeliaDeviceType.HEConnect ->
                        ft.add(container.id, GBEUnitFragment.newInstance(system.dsn))
                    GarbeliaDataModel.GarbeliaDeviceType.Aquasential, GarbeliaDataModel.GarbeliaDeviceType.ClearLink ->
                        ft.add(container.id, PurifierUnitFragment.newInstance(system.dsn))
                    GarbeliaDataModel.GarbeliaDeviceType.Evolife, GarbeliaDataModel.GarbeliaDeviceType.Avenew ->
                        ft.add(container.id, EvolifeUnitFragment.newInstance(system.dsn))
                    else -> {}
                }
            }

            // water insights widgets
            ft.add(container.id, SectionHeaderFragment(R.string.water_insights_section_header))
        }

        // water insights fragments
        systems.filterIsInstance<GarbeliaPurifierDeviceBase>()
            .takeIf { it.isNotEmpty() }?.also {
                // One insights fragment covers all purifier devices together: two purifiers and
                // one softener give one drinking-water and one working-water fragment.
                ft.add(container.id, DrinkingWaterInsightsDashboardFragment(it))
            }

        systems.filterIsInstance<GarbeliaSoftenerDeviceBase>()
            .takeIf { it.isNotEmpty() }?.also {
                ft.add(container.id, WorkingWaterInsightsDashboardFragment(it))
            }

        // daily article fragment
        ft.add(container.id,
            SectionHeaderFragment(R.string.daily_article_section_header))
        ft.add(container.id, DailyArticleFragment())

        // copyright fragment
        ft.add(container.id, DashboardCopyrightFragment())
        // The commit runs later on the main thread, so the child views may not exist yet; posting
        // the scroll queues it after that work.
        ft.commit()

        view?.post(this::scrollToStartPosition)
    }

    private fun scrollToStartPosition() {
        val view = view
        val startPosition = startPosition

        // Nothing happens unless a start position is pending and the root view is a ScrollView.
        if (startPosition != null && view is ScrollView) {
            val id = when (startPosition) {
                StartPosition.DRINKING_WATER_WIDGET ->
                    R.id.drinking_water_activity_widget
                StartPosition.WORKING_WATER_WIDGET ->
                    R.id.working_water_activity_widget
            }

            val position = view.findViewById<View>(id)
            // If the target widget isn't found, the view scrolls to the top.
            view.scrollTo(0, position?.top ?: 0)

            // Cleared after one use so later device-list rebuilds don't jump back to the widget.
            this.startPosition = null
        }
    }
}
