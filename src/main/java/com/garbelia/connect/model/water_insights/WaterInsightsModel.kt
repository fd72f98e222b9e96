/*
 * Turns per-day usage totals from a subclass into chart bars, averages, weekly history and goal
 * counts. Subclasses decide which devices count, which unit is used, how a day's total is gathered
 * and how a raw value is normalized. This class only calls those hooks and passes each historical
 * total through normalize. The shared models and the clock are mutable fields, so they can be
 * replaced before any property is read. Day 0 is today and uses averageWaterUsageToday, while past
 * days come from getTotalWaterUsageNDaysAgo.
 */
package com.garbelia.connect.model.water_insights

import android.content.res.Resources
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.util.UnitOfMeasure
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.math.roundToInt

abstract class WaterInsightsModel {
    var dataModel: GarbeliaDataModel = GarbeliaDataModel.instance
    var goalsModel: GoalsModel? = GoalsModel.instance
    var surveyModel: OnboardingSurveyModel = OnboardingSurveyModel.instance
    var clock: Clock = Clock.systemDefaultZone()

    abstract fun suggestedMinimum(resources: Resources): Int
    abstract fun suggestedMaximum(resources: Resources): Int

    abstract val averageWaterUsageToday: Int
    abstract val applicableDevices: List<GarbeliaDevice>
    abstract val units: UnitOfMeasure

    abstract fun sampleHistoricalUsageProperty(device: GarbeliaDevice): String
    protected abstract fun getTotalWaterUsageNDaysAgo(daysAgo: Int): Int?

    abstract fun goal(): Int?
    abstract fun wasGoalMet(usage: Int): Boolean

    protected abstract fun normalizeUsageValue(value: Number): Int

    /**
     * Returns seven bars, oldest first; for weeksAgo 1 the days run from 13 down to 7 days ago.
     * Missing days become 0, and only totalDaysAgo 0 reads today's figure, which is not normalized
     * again here.
     */
    fun getBarValuesForWeek(weeksAgo: Int): List<Int> = (6 downTo 0).map { daysAgo ->
        val totalDaysAgo = daysAgo + (weeksAgo * 7)
        if (totalDaysAgo == 0) {
            averageWaterUsageToday
        } else {
            getTotalWaterUsageNDaysAgo(totalDaysAgo)
                .normalize()
                ?: 0
        }
    }

    val averageWaterUsageOverSevenDays: Int?
        get() {
            // Averages only the days that have data among the last seven, excluding today. For
            // example, totals 10 and 20 with five empty days give 15 before normalizing. The
            // result is null when none of the seven days has data.
            return (1..7)
                .mapNotNull { daysAgo -> getTotalWaterUsageNDaysAgo(daysAgo) }
                .takeIf { it.isNotEmpty() }
                ?.average()
                ?.normalize()
        }

    /**
     * Takes the device whose usable history reaches furthest back, with each device capped by its
     * registration age; null when no device reaches at least one day.
     */
    val dateOfOldestDataInAverage: LocalDate?
        get() = applicableDevices
            .map { minOf(it.deviceRegisteredAgeInDays, it.maximumAgeOfWaterUsageData) }
            .maxOrNull()
            .takeIf { it != null && it >= 1 }
            ?.let { LocalDate.now(clock).minusDays(it) }

    /**
     * Falls back to today's figure when the past week has no data.
     */
    val averageWaterUsage: Int
        get() = averageWaterUsageOverSevenDays ?: averageWaterUsageToday

    val historicalWaterUsageGroupedByWeek: List<List<HistoricalDataDay>>
        get() {
            val firstOfWeek =
                WeekFields.of(Locale.getDefault()).firstDayOfWeek
            // Moves the oldest date back to the locale's first day of the week, so grouping starts
            // on a week boundary; returns an empty list when there is no history.
            val earliestDataDay = dateOfOldestDataInAverage
                ?.with(TemporalAdjusters.previousOrSame(firstOfWeek)) ?: return listOf()

            val groupedAsLists = mutableListOf<List<HistoricalDataDay>>()
            // Walks backward from yesterday and closes a group right after adding a first-of-week
            // day. Each group therefore runs newest to oldest and ends on the week's first day.
            var group = mutableListOf<HistoricalDataDay>()
            (1..ChronoUnit.DAYS.between(earliestDataDay, LocalDate.now(clock)))
                .forEach { day ->
                    val dateForForDaysAgo = LocalDate.now(clock).minusDays(day)
                    val usage = getTotalWaterUsageNDaysAgo(day.toInt())
                        ?.normalize()

                    group.add(HistoricalDataDay(dateForForDaysAgo, usage))
                    if (dateForForDaysAgo.dayOfWeek == firstOfWeek) {
                        groupedAsLists.add(group.toList())
                        group = mutableListOf()
                    }
                }
            if (group.isNotEmpty()) {
                groupedAsLists.add(group)
            }

            return groupedAsLists
        }

    val timestampOfHistoricalData: LocalDateTime?
        get() {
            // Picks the latest update time of the history property across applicable devices; null
            // if no device reports one.
            return applicableDevices
                .mapNotNull { it.getPropertyLastUpdate(sampleHistoricalUsageProperty(it)) }
                .maxWithOrNull(naturalOrder())
        }

    /**
     * For example, 2.3 doubles to 4.6, rounds to 5, halves to 2.5 and prints "2.5". 2.1 gives 2.0,
     * which prints as "2" because a trailing zero drops the fraction.
     */
    fun roundToNearestHalf(number: Double): String {
        val rounded = (number * 2).roundToInt() / 2.0
        val text = rounded.toString()
        return if (text.last() == '0') rounded.toInt().toString() else text
    }

    val daysOutOfLastSevenWhenGoalWasMet: Int?
        get() {
            // Without a goal there is nothing to count against, so the result is null.
            goal() ?: return null
            // Only meaningful once at least one device has a full week of data
            if (applicableDevices.none { it.deviceRegisteredAgeInDays >= 7 }) return null

            // Days without data count as 0 usage and still go through wasGoalMet, so they count as
            // met when the goal is 0.
            return (1..7)
                .map { daysAgo ->
                    getTotalWaterUsageNDaysAgo(daysAgo).normalize()
                        ?: 0
                }
                .count(this::wasGoalMet)
        }

    /**
     * Passes a total through normalizeUsageValue only when it is present, keeping null for missing
     * days.
     */
    private fun Number?.normalize(): Int? {
        return this?.let { normalizeUsageValue(it) }
    }
}
