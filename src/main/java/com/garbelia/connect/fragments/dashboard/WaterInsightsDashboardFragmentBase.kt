/*
 * Provides a dashboard card that sums up water use from a water insights model: today's usage
 * against a daily goal, a seven-day average, and the number of days the goal was met. Subclasses
 * supply the model, units, goal, graphic and set-goal action. Every goals change and every device
 * property update reruns updateAllComponents. That method first calls showLoadingView, then stops
 * while any applicable device still lacks its sample historical usage property or the goals are
 * unknown. Only once both are loaded do the update methods fill in each section and restore the
 * sections that loading had hidden.
 */
package com.garbelia.connect.fragments.dashboard

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.fragments.DevicePropertyWatcherFragment
import com.garbelia.connect.fragments.water_insights.WaterInsightsContainerFragment
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.water_insights.WaterInsightsModel
import com.garbelia.connect.util.UnitOfMeasure
import com.garbelia.connect.util.formatDayMonthString
import com.garbelia.connect.util.renderDenominatorWithLeadingSpace
import com.garbelia.connect.util.updateDaysGoalMetEmojiText
import java.time.LocalDate
import kotlin.math.roundToInt

abstract class WaterInsightsDashboardFragmentBase : DevicePropertyWatcherFragment {
    /**
     * Tab index handed to WaterInsightsContainerFragment when the card itself is tapped.
     */
    protected abstract val waterInsightsTabToOpenTo: Int
    /**
     * Called anew on every read in this class, so a subclass may return a fresh model each time.
     */
    protected abstract fun waterInsightsModel(): WaterInsightsModel

    constructor() : super()
    constructor(devices: List<GarbeliaDevice>) : super(devices)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Taps on the card body open the insights container at the tab chosen by the subclass.
        view.setOnClickListener {
            // Only handle this click if it's somewhere other than the Set Goal button
            pushFragment(WaterInsightsContainerFragment(waterInsightsTabToOpenTo))
        }

        val setGoalButton = view.findViewById<View>(R.id.setGoalContainer)
        setGoalButton.setOnClickListener {
            setGoal()
        }

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed; each new
        // goals value redraws the whole card.
        GoalsModel.instance.data.observe(
            viewLifecycleOwner, Observer {
                updateAllComponents(view)
            }
        )

        // Reset everything to loading
        showLoadingView(view)
    }

    /**
     * Fetch everything required to display the card. If the required data hasn't loaded yet,
     * then display the loading screen.
     */
    private fun updateAllComponents(view: View) {
        // Runs first so the spinner, placeholder and icon match the current loading state. Once
        // data is loaded it only reveals the icon and hides the spinner, leaving the sections
        // below to the update methods.
        showLoadingView(view)

        // Returning here keeps every section hidden by showLoadingView gone until all data has
        // arrived.
        if (propertiesCurrentlyLoading()) {
            return
        }

        updateDateRange(view)
        updateTodaysUsage(view)
        updateDailyAverage(view)
        updateDaysGoalReached(view)
        updateSetGoal(view)
    }

    override fun onPropertyUpdated() {
        // The view is null before onCreateView returns or after it is destroyed; in that case the
        // update is dropped.
        val view = view ?: return
        updateAllComponents(view)
    }

    /**
     * Display the date range over which water usage data is being averaged.
     */
    private fun updateDateRange(view: View) {
        val dateOfOldestDataUsedInAverage = waterInsightsModel().dateOfOldestDataInAverage
        val today = LocalDate.now()

        val todayFormatted = formatDate(today)
        // With no oldest date only today is shown; otherwise the text spans from that date to
        // today.
        val dateRangeFormatted = when (dateOfOldestDataUsedInAverage) {
            null -> {
                getString(R.string.water_insights_date_today, todayFormatted)
            }
            else -> {
                getString(
                    R.string.water_insights_date_range,
                    formatDate(dateOfOldestDataUsedInAverage),
                    todayFormatted
                )
            }
        }

        view.findViewById<TextView>(R.id.date).let {
            it.visibility = View.VISIBLE
            it.text = dateRangeFormatted
        }
    }

    /**
     * Display how much water the devices report having used today.
     */
    private fun updateTodaysUsage(view: View) {
        var todaysWaterConsumptionInGallons = waterInsightsModel().averageWaterUsageToday
        val dailyGoal = dailyGoal()

        // Work out where to place the unit of measure label
        var lengthOfNumber = todaysWaterConsumptionInGallons.toString().length
        val placeholderText = getString(getUnitsStringResource(), todaysWaterConsumptionInGallons)
        val todaysWithUnits = SpannableString(placeholderText)
        todaysWithUnits.setSpan(
            RelativeSizeSpan(0.8f),
            lengthOfNumber + 1, // Add 1 to ignore the space
            placeholderText.length,
            0
        )
        todaysWithUnits.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_text_color)),
            lengthOfNumber + 1,
            placeholderText.length,
            0
        )
        todaysWithUnits.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            lengthOfNumber,
            0
        )

        view.findViewById<TextView>(R.id.usageToday).let {
            it.text = todaysWithUnits
        }

        view.findViewById<View>(R.id.goalBorder).let {
            // The goal border and goal text appear only when a daily goal exists.
            it.visibility = if (dailyGoal == null) View.GONE else View.VISIBLE
        }

        view.findViewById<TextView>(R.id.todayGoal).let {
            it.visibility = if (dailyGoal == null) View.GONE else View.VISIBLE
            // This text is set even when dailyGoal is null, because the view is then gone.
            it.text = getString(getUnitsStringResource(), dailyGoal)
        }

        // A null or zero goal gives no percentage, which avoids dividing by zero. For 90 used
        // against a goal of 120, 0.75 × 100 rounds to 75.
        val goalCompletionPercentage = when (dailyGoal) {
            null, 0 -> null
            else -> ((todaysWaterConsumptionInGallons.toDouble() / dailyGoal.toDouble()) * 100).roundToInt()
        }

        view.findViewById<ImageView>(R.id.icon).let {
            // The subclass picks the drawable from the percentage and receives null when there is
            // no usable goal.
            it.setImageResource(getTodaysUsageGraphic(goalCompletionPercentage))
        }
    }

    protected abstract fun getTodaysUsageGraphic(goalCompletionPercentage: Int?): Int

    /**
     * Display how much water has been used on average over the last seven days.
     */
    private fun updateDailyAverage(view: View) {
        val totalGallonsOverLastSevenDays = waterInsightsModel().averageWaterUsageOverSevenDays
        val dailyGoal = dailyGoal()

        // The average section is shown only when the model has a seven-day figure.
        view.findViewById<View>(R.id.averageContainer).let {
            it.visibility = if (totalGallonsOverLastSevenDays == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        view.findViewById<TextView>(R.id.average).let {
            // Without a goal the average carries its units. With a goal it is the bare number, and
            // averageGoal beside it renders the goal with the denominator string for the current
            // units.
            it.text = when (dailyGoal) {
                null -> getString(getUnitsStringResource(), totalGallonsOverLastSevenDays)
                else -> totalGallonsOverLastSevenDays.toString()
            }
        }

        view.findViewById<TextView>(R.id.averageGoal).let {
            it.visibility = if (dailyGoal == null) {
                View.GONE
            } else {
                View.VISIBLE
            }

            it.text = renderDenominatorWithLeadingSpace(
                it.resources,
                dailyGoal,
                getDenominatorStringResource()
            )
        }
    }

    /**
     * Show the number of days out of the last seven on which the goal was met.
     */
    private fun updateDaysGoalReached(view: View) {
        // A null count hides the section, yet it is still passed on to updateDaysGoalMetEmojiText.
        val daysWithoutExceedingGoal = waterInsightsModel().daysOutOfLastSevenWhenGoalWasMet
        view.findViewById<View>(R.id.goalReachedContainer).let {
            it.visibility = if (daysWithoutExceedingGoal == null) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        updateDaysGoalMetEmojiText(
            resources,
            view.findViewById<TextView>(R.id.goalReached),
            daysWithoutExceedingGoal
        )
    }

    /**
     * Show/hide the loading label and spinner until the data required to render the card
     * has loaded.
     */
    private fun showLoadingView(view: View?) {
        // A null view leaves nothing to update.
        if (view == null) {
            return
        }

        val isLoadingData = propertiesCurrentlyLoading()

        // INVISIBLE rather than GONE keeps the icon's space in the layout while the spinner shows.
        view.findViewById<View>(R.id.icon).let {
            it.visibility = if (isLoadingData) View.INVISIBLE else View.VISIBLE
        }

        view.findViewById<View>(R.id.progress_spinner).let {
            it.visibility = if (isLoadingData) View.VISIBLE else View.GONE
        }

        view.findViewById<View>(R.id.loadingPlaceholderContainer).let {
            it.visibility = if (isLoadingData) View.VISIBLE else View.GONE
        }

        if (isLoadingData) {
            // While loading, the goal text is reset to the empty placeholder.
            view.findViewById<TextView>(R.id.todayGoal).let {
                it.text = getString(R.string.empty_placeholder)
            }

            // These views are only hidden here and nothing in this method shows them again. After
            // loading, each update method decides their visibility.
            val hideOnLoading = listOf(
                R.id.date,
                R.id.todayGoal,
                R.id.goalBorder,
                R.id.averageContainer,
                R.id.goalReachedContainer,
                R.id.setGoalContainer
            )

            for (viewId in hideOnLoading) {
                view.findViewById<View>(viewId).let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    private fun updateSetGoal(view: View) {
        view.findViewById<View>(R.id.setGoalContainer).let {
            // The set-goal prompt is shown only while no daily goal exists, the reverse of the
            // goal labels.
            it.visibility = if (dailyGoal() == null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Passes a day-first and a month-first pattern to formatDayMonthString together with the
     * context; requireContext throws if the fragment is not attached.
     */
    private fun formatDate(date: LocalDate): String =
        formatDayMonthString(date, "d MMMM", "MMMM d", requireContext())

    /**
     * Do we have loaded data for all of the applicable devices and the goals so that we can
     * display things?
     */
    private fun propertiesCurrentlyLoading(): Boolean {
        // Data counts as loading while any applicable device has no last-update time for its
        // sample historical usage property. With no applicable devices, only the goals decide.
        for (device in waterInsightsModel().applicableDevices) {
            if (device.getPropertyLastUpdate(
                    waterInsightsModel().sampleHistoricalUsageProperty(device)
                ) == null
            ) {
                return true
            }
        }

        // Even with all device data present, unknown goals keep the card in its loading state.
        return !GoalsModel.instance.areGoalsKnown()
    }

    /**
     * Called by the set-goal button's click listener.
     */
    protected abstract fun setGoal()
    /**
     * Null means no goal is set, which hides the goal labels and shows the set-goal prompt.
     */
    protected abstract fun dailyGoal(): Int?
    protected abstract val units: UnitOfMeasure
    private fun getUnitsStringResource(): Int {
        // This when has no else branch, so every UnitOfMeasure value needs its own branch here and
        // in getDenominatorStringResource.
        return when (units) {
            UnitOfMeasure.Gallons -> R.string.water_usage_in_gallons
            UnitOfMeasure.Liters -> R.string.water_usage_in_liters
            UnitOfMeasure.Ounces -> R.string.water_usage_in_ounces
            UnitOfMeasure.Milliliters -> R.string.water_usage_in_milliliters
        }
    }
    private fun getDenominatorStringResource(): Int {
        return when (units) {
            UnitOfMeasure.Ounces -> R.string.water_usage_denominator_in_ounces
            UnitOfMeasure.Gallons -> R.string.water_usage_denominator_in_gallons
            UnitOfMeasure.Liters -> R.string.water_usage_denominator_in_liters
            UnitOfMeasure.Milliliters -> R.string.water_usage_denominator_in_milliliters
        }
    }
}
