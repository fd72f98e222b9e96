/*
 * Builds water-usage insight text. The days-goal-met line gets an emoji and a colour chosen by the
 * day count, and denominators get a leading space so they can follow a number directly.
 */
package com.garbelia.connect.util

import android.content.res.Resources
import android.widget.TextView

import com.garbelia.connect.R

fun updateDaysGoalMetEmojiText(
    resources: Resources,
    view: TextView?,
    daysGoalMet: Int?
) {
    // The number of days the goal was met picks the emoji and the text colour.

    if (daysGoalMet != null && view != null) {

        val displayText = resources.getString(
            R.string.water_insights_usage_days_goal_reached,
            ProgressEmoji[daysGoalMet],
            daysGoalMet,
        )

        view.text = displayText
        view.setTextColor(
            resources.getColor(
                if (daysGoalMet >= 4) R.color.many_days_goal_met else R.color.few_days_goal_met, null)
        )
    }
}

fun renderDenominatorWithLeadingSpace(resources: Resources, amount: Int?, stringResource: Int): String {
    return " " + resources.getString(stringResource, amount)
}

private val ProgressEmoji = arrayOf("\uD83D\uDE22", "\u2639\uFE0F", "\uD83D\uDE41", "\uD83D\uDE15", "\uD83D\uDE42", "\uD83D\uDE00", "\uD83D\uDE01", "\uD83C\uDF89")
