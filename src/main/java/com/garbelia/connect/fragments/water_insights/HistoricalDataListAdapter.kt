/*
 * Shows water usage history as a RecyclerView list in which each item is one week, given as a list
 * of up to seven HistoricalDataDay entries ordered newest first. onCreateViewHolder inflates the
 * week layout and builds a ViewHolder that holds seven Row wrappers. onBindViewHolder sets the
 * week heading and usage header, then passes each day to the Row with the same index. Row.setData
 * formats the date, usage, goal and goal icon, using the shared model for the goal and the
 * Configuration for resource ids. DiffCallback treats weeks with equal dates as the same item and
 * rebinds when any day's usage differs.
 */
package com.garbelia.connect.fragments.water_insights

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garbelia.connect.R
import com.garbelia.connect.model.water_insights.HistoricalDataDay
import com.garbelia.connect.model.water_insights.WaterInsightsModel
import com.garbelia.connect.util.formatDayMonthString
import com.garbelia.connect.util.orderedAccordingToLocale
import com.garbelia.connect.util.renderDenominatorWithLeadingSpace
import java.time.format.DateTimeFormatter

internal class HistoricalDataListAdapter(
    private val model: WaterInsightsModel,
    private val context: Context,
    private val configuration: Configuration,
) : ListAdapter<List<HistoricalDataDay>, HistoricalDataListAdapter.ViewHolder>(DiffCallback()) {

    /**
     * usageInUnits is a string resource formatted with the usage when no goal exists, and
     * denominatorInUnits is passed with the goal to renderDenominatorWithLeadingSpace.
     * historicalUsageHeader returns a text resource id.
     */
    internal data class Configuration(
        val usageInUnits: Int,
        val denominatorInUnits: Int,
        val historicalUsageHeader: () -> Int,
    )

    internal class ViewHolder(
        val view: View,
        model: WaterInsightsModel,
        context: Context,
        configuration: Configuration,
    ) : RecyclerView.ViewHolder(view) {
        val dateRange: TextView = view.findViewById(R.id.historical_week_date_range)
        val usageTitle: TextView = view.findViewById(R.id.historical_week_usage_title)

        /**
         * Row i always shows day i of the bound week. A week shorter than seven gets null for the
         * trailing rows, which hides them. The rows are built once per holder and reused on every
         * bind.
         */
        val dates: List<Row> = listOf(
            Row(model, context, configuration, view,
                R.id.historical_week_row_1_icon,
                R.id.historical_week_row_1_day,
                R.id.historical_week_row_1_date,
                R.id.historical_week_row_1_value,
                R.id.historical_week_row_1_goal,
                R.id.historical_week_row_1_border),
            Row(model, context, configuration, view,
                R.id.historical_week_row_2_icon,
                R.id.historical_week_row_2_day,
                R.id.historical_week_row_2_date,
                R.id.historical_week_row_2_value,
                R.id.historical_week_row_2_goal,
                R.id.historical_week_row_2_border),
            Row(model, context, configuration, view,
                R.id.historical_week_row_3_icon,
                R.id.historical_week_row_3_day,
                R.id.historical_week_row_3_date,
                R.id.historical_week_row_3_value,
                R.id.historical_week_row_3_goal,
                R.id.historical_week_row_3_border),
            Row(model, context, configuration, view,
                R.id.historical_week_row_4_icon,
                R.id.historical_week_row_4_day,
                R.id.historical_week_row_4_date,
                R.id.historical_week_row_4_value,
                R.id.historical_week_row_4_goal,
                R.id.historical_week_row_4_border),
            Row(model, context, configuration, view,
                R.id.historical_week_row_5_icon,
                R.id.historical_week_row_5_day,
                R.id.historical_week_row_5_date,
                R.id.historical_week_row_5_value,
                R.id.historical_week_row_5_goal,
                R.id.historical_week_row_5_border),
            Row(model, context, configuration, view,
                R.id.historical_week_row_6_icon,
                R.id.historical_week_row_6_day,
                R.id.historical_week_row_6_date,
                R.id.historical_week_row_6_value,
                R.id.historical_week_row_6_goal,
                R.id.historical_week_row_6_border),
            Row(model, context, configuration, view,
                R.id.historical_week_row_7_icon,
                R.id.historical_week_row_7_day,
                R.id.historical_week_row_7_date,
                R.id.historical_week_row_7_value,
                R.id.historical_week_row_7_goal,
                R.id.historical_week_row_7_border),
        )
    }

    /**
     * Holds only view references, found by id in the week layout, and keeps no day state between
     * calls, so each setData call must set everything that stays visible.
     */
    internal class Row(
        private val model: WaterInsightsModel,
        private val context: Context,
        private val configuration: Configuration,
        view: View,
        iconId: Int,
        dayId: Int,
        dateId: Int,
        usageId: Int,
        goalId: Int,
        borderId: Int,
    ) {
        private val icon: ImageView = view.findViewById(iconId)
        private val day: TextView = view.findViewById(dayId)
        private val date: TextView = view.findViewById(dateId)
        private val usage: TextView = view.findViewById(usageId)
        private val goal: TextView = view.findViewById(goalId)
        private val border: View = view.findViewById(borderId)

        /**
         * Example with goal 20: usage 12 shows "12", goal text from 20, and an icon chosen by
         * model.wasGoalMet(12). Usage null shows the placeholder, empty goal text and an INVISIBLE
         * icon. With data null, every view of the row is hidden.
         */
        fun setData(data: HistoricalDataDay?) {
            val goalValue = model.goal()
            val usageValue = data?.usage
            // A missing usage counts as not met, so wasGoalMet is only ever asked about a real
            // value.
            val withinGoal = usageValue?.let { model.wasGoalMet(it) } ?: false

            // For a null day the text views keep whatever an earlier bind set, but the visibility
            // block below hides them.
            if (data != null) {
                day.text = DateTimeFormatter.ofPattern("EEEE").format(data.date)
                date.text = formatDayMonthString(data.date, "(d/M)", "(M/d)", context)
                // The goal column is blank unless both goal and usage are known, so a day with no
                // usage shows no goal beside the placeholder.
                goal.text = if (goalValue == null || usageValue == null) {
                    ""
                } else {
                    renderDenominatorWithLeadingSpace(
                        context.resources,
                        goalValue,
                        configuration.denominatorInUnits
                    )
                }
                // With a goal, the unit is supplied by the goal text, so the usage is the bare
                // number. Without one, usageInUnits formats the number with its unit.
                usage.text = when (usageValue) {
                    null -> context.getString(R.string.empty_placeholder)
                    else -> when {
                        goalValue == null -> context.getString(configuration.usageInUnits,
                            usageValue)
                        else -> usageValue.toString()
                    }
                }
            }

            // When the goal or usage is missing, the image and description are left as a previous
            // bind set them. The icon visibility rule below keeps that stale image from showing.
            if (goalValue != null && usageValue != null) {
                icon.setImageResource(
                    when (withinGoal) {
                        true -> R.drawable.dot_complete_white
                        else -> R.drawable.dot_red_x
                    }
                )
                icon.contentDescription = icon.resources.getString(when (withinGoal) {
                    true -> R.string.goal_met
                    else -> R.string.goal_not_met
                })
            }

            day.visibility = if (data == null) View.GONE else View.VISIBLE
            date.visibility = if (data == null) View.GONE else View.VISIBLE
            usage.visibility = if (data == null) View.GONE else View.VISIBLE
            goal.visibility = if (data == null) View.GONE else View.VISIBLE
            border.visibility = if (data == null) View.GONE else View.VISIBLE
            // GONE drops the icon's space when there is no day or no goal. INVISIBLE keeps the
            // column's space when a goal exists but the day has no usage.
            icon.visibility = when {
                data == null || goalValue == null -> View.GONE
                usageValue == null -> View.INVISIBLE
                else -> View.VISIBLE
            }
        }
    }

    /**
     * Every item uses the same layout. It is inflated with attachToRoot false because RecyclerView
     * attaches item views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.fragment_water_insights_historical_week, parent, false),
            model = model,
            context = context,
            configuration = configuration,
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // Position 0 is labelled as the current week instead of a date range, so
        // buildDateRangeString only ever sees later weeks.
        holder.dateRange.text = if (position == 0) {
            context.getString(R.string.water_insights_history_this_week)
        } else {
            buildDateRangeString(item)
        }
        // historicalUsageHeader is called on every bind, so the header follows whatever the lambda returns
        // at that time.
        holder.usageTitle.text = context.getText(configuration.historicalUsageHeader())
        // Rows without a matching day are cleared
        holder.dates.forEachIndexed { i, row ->
            row.setData(item.getOrNull(i))
        }
    }

    /**
     * The week is newest first, so last() is the start and first() is the end. An empty week
     * throws NoSuchElementException here. Example: 3 to 9 March gives "3 - 9 March" or "March 3 -
     * 9", depending on the locale; 28 February to 6 March gives "28 February - 6 March" or its
     * month-first form.
     */
    private fun buildDateRangeString(week: List<HistoricalDataDay>): String {
        val start = week.last().date
        val end = week.first().date

        return if (start.month == end.month) {
            val days = DateTimeFormatter.ofPattern("d")
            val daysString = days.format(start) + " - " + days.format(end)
            val monthString = DateTimeFormatter.ofPattern("MMMM").format(start)
            orderedAccordingToLocale(
                "$daysString $monthString",
                "$monthString $daysString",
                context
            )
        } else {
            formatDayMonthString(start, "d MMMM", "MMMM d", context) + " - " +
                    formatDayMonthString(end, "d MMMM", "MMMM d", context)
        }
    }

    /**
     * Item identity compares the full date lists in order, so a week whose days shift is treated
     * as a different item. The goal comes from the model rather than the items, so a goal change
     * alone does not trigger a rebind here.
     */
    private class DiffCallback : DiffUtil.ItemCallback<List<HistoricalDataDay>>() {
        override fun areItemsTheSame(
            oldItem: List<HistoricalDataDay>,
            newItem: List<HistoricalDataDay>
        ): Boolean {
            return oldItem.map { it.date } == newItem.map { it.date }
        }

        override fun areContentsTheSame(
            oldItem: List<HistoricalDataDay>,
            newItem: List<HistoricalDataDay>
        ): Boolean {
            // Only called when areItemsTheSame is true. Any difference in a day's usage, including
            // null versus a value, rebinds that week.
            return oldItem.map { it.usage } == newItem.map { it.usage }
        }
    }
}
