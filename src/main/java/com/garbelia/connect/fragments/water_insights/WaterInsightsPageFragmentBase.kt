/*
 * Builds the shared water insights tab page and keeps its summary fields, chart and weekly history
 * in step with the model, while subclasses supply the model, units, strings, chart settings and
 * device filters through the abstract members. onCreateView inflates the layout, creates the
 * history adapter and chart, wires the buttons and registers observers on the survey, goals and
 * device-list models. The survey and goals observers call onPropertyUpdated, which reruns every
 * field update and then redraws the chart. The units property picks which string resources format
 * usage values and denominators.
 */
package com.garbelia.connect.fragments.water_insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.fragments.DevicePropertyWatcherFragment
import com.garbelia.connect.fragments.water_insights.charts.WaterInsightsChart
import com.garbelia.connect.fragments.water_insights.charts.WaterInsightsChartConfiguration
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel
import com.garbelia.connect.model.water_insights.WaterInsightsModel
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.formatDayMonthString
import com.garbelia.connect.util.renderDenominatorWithLeadingSpace
import com.garbelia.connect.util.updateDaysGoalMetEmojiText
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

abstract class WaterInsightsPageFragmentBase: DevicePropertyWatcherFragment() {
    // Everything that is shared between the water insights tabs.

    protected abstract fun waterInsightsModel(): WaterInsightsModel
    /**
     * Read once in onCreateView, when the chart is created.
     */
    protected abstract fun chartConfiguration(): WaterInsightsChartConfiguration
    /**
     * String resource id shown on the goal button while the model's goal is null.
     */
    protected abstract fun setGoalButtonPlaceholder(): Int
    /**
     * Passed to the history adapter as a function reference, so the adapter resolves it when it
     * needs it; it also titles the empty-history placeholder.
     */
    protected abstract fun historicalUsageHeader(): Int
    /**
     * Applied to the model's applicableDevices to choose which devices get a dashboard button.
     */
    protected abstract fun showDeviceDashboardButton(device: GarbeliaDevice): Boolean
    protected abstract fun pageSubtitle(): String
    /**
     * Filters the full device list before it is stored in the inherited devices property.
     */
    protected abstract fun deviceMatches(device: GarbeliaDevice): Boolean
    protected abstract fun openSetGoalPage()
    protected abstract fun firebaseLogEventTab(): FirebaseConstants.WaterInsightsTab
    /**
     * Selects the string resources returned by usageInUnits and denominatorInUnits.
     */
    protected abstract val units: UnitOfMeasure

    /**
     * Both are null until onCreateView runs, so an update before the view exists skips the chart
     * and the history list.
     */
    private var historicalList: HistoricalDataListAdapter? = null
    private var chart: WaterInsightsChart? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The result of the superclass call is not used; this class inflates and returns its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_water_insights_page, container, false)
        // The unit string ids are read here once, so the adapter keeps the units that were current
        // when the view was created.
        historicalList = HistoricalDataListAdapter(
            waterInsightsModel(),
            requireContext(),
            HistoricalDataListAdapter.Configuration(
                usageInUnits = usageInUnits(),
                denominatorInUnits = denominatorInUnits(),
                historicalUsageHeader = ::historicalUsageHeader,
            )
        )

        val dashboardButtonListAdapter = DashboardButtonListAdapter(tab=firebaseLogEventTab(), delegate=activityDelegate)

        view.findViewById<TextView>(R.id.subtitle).text = pageSubtitle()
        // The header date is set only at view creation and is not refreshed by onPropertyUpdated.
        view.findViewById<TextView>(R.id.date).text =
            formatDayMonthString(LocalDate.now(), "EEEE, d MMMM", "EEEE, MMMM d", requireContext())

        chart = WaterInsightsChart(
            view.findViewById(R.id.chart),
            waterInsightsModel(),
            resources,
            chartConfiguration(),
        )

        view.findViewById<TextView>(R.id.householdSizeSetButton).setOnClickListener {
            // Opens the onboarding survey directly at the household-size step, then logs the event
            // tagged with this tab.
            startOnboardingSurvey(OnboardingSurveyViewModel.StartPoint.AtHouseholdSize)
            FirebaseFunctions.getInstance().logEvent("WaterInsights_GoToSetHouseholdSize", bundleOf(
                "tab" to firebaseLogEventTab()
            ))
        }
        view.findViewById<TextView>(R.id.set_goal_button).setOnClickListener {
            openSetGoalPage()
        }

        // A household size of null or 0 shows the placeholder label; for example, a size of 4
        // shows "4". The page is then fully refreshed.
        OnboardingSurveyModel.instance.data.observe(viewLifecycleOwner) { survey ->
            view.findViewById<TextView>(R.id.householdSizeSetButton).text =
                (survey?.householdSize?.takeIf { it != 0 })?.toString() ?: getString(R.string.water_insights_goal_household_size_set_button)
            onPropertyUpdated()
        }

        // The goals argument is not read; the label comes from the model's goal(). With a goal of
        // 50 and Gallons, the label is water_usage_in_gallons formatted with 50.
        GoalsModel.getInstance().data.observe(viewLifecycleOwner) { goals ->
            view.findViewById<TextView>(R.id.set_goal_button).text =
                if (waterInsightsModel().goal() == null)
                    getString(setGoalButtonPlaceholder())
                else
                    getString(usageInUnits(), waterInsightsModel().goal())
            onPropertyUpdated()
        }

        // Devices are stored before the subtitle and buttons are rebuilt, so both see the new
        // list. This observer does not call onPropertyUpdated.
        GarbeliaDataModel.getInstance().addDeviceListObserver(viewLifecycleOwner) { deviceList ->
            val devices = deviceList.filter { deviceMatches(it) }

            this.devices = devices
            view.findViewById<TextView>(R.id.subtitle).text = pageSubtitle()
            // Buttons come from the model's applicableDevices, not from the filtered list above.
            dashboardButtonListAdapter.submitList(
                waterInsightsModel().applicableDevices.filter{showDeviceDashboardButton(it)},
            )
        }

        view.findViewById<RecyclerView>(R.id.dashboard_buttons).apply {
            // Flexbox wraps the buttons onto rows and spreads them evenly across each row.
            layoutManager = FlexboxLayoutManager(context).apply { justifyContent=JustifyContent.SPACE_EVENLY }
            adapter=dashboardButtonListAdapter
            // Nested scrolling is off so the list does not scroll on its own inside the page.
            // Fixed size is off because the item count changes.
            isNestedScrollingEnabled = false
            setHasFixedSize(false)
        }

        view.findViewById<RecyclerView>(R.id.historical_data).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = historicalList
            isNestedScrollingEnabled = false
            setHasFixedSize(false)
        }

        return view
    }

    /**
     * Runs each text update first, then the chart, which is skipped while the chart is null.
     */
    override fun onPropertyUpdated() {
        updateDateRange()
        updateTodayField()
        updateAverageField()
        updateGoalsMetField()
        updateHistoricalData()

        chart?.update()
    }

    private fun updateDateRange() {
        // The range is seven days including today; for example, with today on 10 March it reads
        // from 4 March to 10 March.
        val dateBefore = LocalDate.now().minusDays(6)
        val today = LocalDate.now()
        val todayString = formatDayMonthString(today, "d MMMM", "MMMM d", requireContext())
        view?.findViewById<TextView>(R.id.activityDates)?.text =
            getString(R.string.water_insights_date_range, formatDayMonthString(dateBefore, "d MMMM", "MMMM d", requireContext()), todayString)
    }

    /**
     * The container is hidden when the seven-day average is null, not when today's value is null.
     * With no goal, the value is formatted with the unit string and has no suffix. With a goal,
     * the bare number is followed by a denominator built from the goal.
     */
    private fun updateTodayField() {
        val goal = waterInsightsModel().goal()
        val averageWaterUsageToday = waterInsightsModel().averageWaterUsageToday

        view?.findViewById<View?>(R.id.activityTodayContainer)?.visibility = if (waterInsightsModel().averageWaterUsageOverSevenDays == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        view?.findViewById<TextView?>(R.id.activityToday)?.text = if (goal == null)
             getString(usageInUnits(), averageWaterUsageToday)
        else averageWaterUsageToday.toString()
        view?.findViewById<TextView?>(R.id.activityTodaySuffix)?.text = if (goal == null) {
            ""
        } else {
            renderDenominatorWithLeadingSpace(
                resources,
                goal,
                denominatorInUnits(),
            )
        }
    }

    /**
     * Same layout as the today field; a null seven-day average hides the whole container.
     */
    private fun updateAverageField() {
        val goal = waterInsightsModel().goal()
        val averageWaterUsageOverSevenDays = waterInsightsModel().averageWaterUsageOverSevenDays

        view?.findViewById<View?>(R.id.activityAverageContainer)?.visibility = if (averageWaterUsageOverSevenDays == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        view?.findViewById<TextView?>(R.id.activityAverage)?.text =
            if (goal == null) getString(usageInUnits(), averageWaterUsageOverSevenDays)
            else averageWaterUsageOverSevenDays.toString()
        view?.findViewById<TextView?>(R.id.activityAverageSuffix)?.text = if (goal == null) {
            ""
        } else {
            renderDenominatorWithLeadingSpace(
                resources,
                goal,
                denominatorInUnits(),
            )
        }
    }

    /**
     * Both the container and the text follow the same null check, and the emoji helper is called
     * even when the value is null.
     */
    private fun updateGoalsMetField() {
        val daysGoalMet = waterInsightsModel().daysOutOfLastSevenWhenGoalWasMet

        view?.findViewById<View?>(R.id.activityGoalsContainer)?.visibility = if (daysGoalMet == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        view?.findViewById<TextView?>(R.id.activityGoals)?.let {
            it.visibility = if (daysGoalMet == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
            updateDaysGoalMetEmojiText(it.resources, it, daysGoalMet)
        }
    }

    private fun updateHistoricalData() {
        // The timestamp is formatted as a short localized date and time, and stays null when the
        // model has none.
        val timestamp: String? = waterInsightsModel().timestampOfHistoricalData?.let {
            DateTimeFormatter.ofLocalizedDateTime(
                FormatStyle.SHORT,
                FormatStyle.SHORT
            ).format(it)
        }
        val historicalData = waterInsightsModel().historicalWaterUsageGroupedByWeek
        view?.findViewById<TextView?>(R.id.historical_data_timestamp)?.let {
            // The timestamp shows only when both the timestamp and the weekly data exist. Its text
            // is set even while it is hidden.
            it.visibility = if (timestamp == null) {
                View.GONE
            } else {
                if (historicalData.isEmpty()) {
                    // If there is no historical data to show then there shouldn't be a timestamp
                    // either
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            it.text = getString(R.string.water_insights_history_timestamp, timestamp)
        }

        view?.findViewById<View?>(R.id.historical_data_placeholder)?.let {
            // The placeholder replaces the list when there are no weeks, and its title uses the
            // subclass header.
            it.visibility = if (historicalData.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            it.findViewById<TextView>(R.id.historical_week_usage_title).text = it.resources.getString(historicalUsageHeader())
        }

        // The list is submitted even when empty, which clears any earlier rows.
        historicalList?.submitList(historicalData)
    }


    /**
     * The when has no else branch, so adding a UnitOfMeasure value requires a new branch here and
     * in denominatorInUnits.
     */
    private fun usageInUnits() = when (units){
        UnitOfMeasure.Gallons -> R.string.water_usage_in_gallons
        UnitOfMeasure.Liters -> R.string.water_usage_in_liters
        UnitOfMeasure.Ounces -> R.string.water_usage_in_ounces
        UnitOfMeasure.Milliliters -> R.string.water_usage_in_milliliters
    }

    /**
     * Gives the unit-specific denominator string that renderDenominatorWithLeadingSpace uses with
     * the goal.
     */
    private fun denominatorInUnits() = when (units) {
        UnitOfMeasure.Gallons -> R.string.water_usage_denominator_in_gallons
        UnitOfMeasure.Liters -> R.string.water_usage_denominator_in_liters
        UnitOfMeasure.Ounces -> R.string.water_usage_denominator_in_ounces
        UnitOfMeasure.Milliliters -> R.string.water_usage_denominator_in_milliliters
    }

}
