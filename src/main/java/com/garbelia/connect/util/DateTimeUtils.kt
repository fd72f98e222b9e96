/*
 * Picks one of two date patterns from the locale's day and month order and formats dates with it,
 * and reads the current hour in a device's time zone.
 */
package com.garbelia.connect.util

import android.content.Context
import android.text.format.DateFormat
import com.garbelia.connect.device.GarbeliaDevice
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar

fun orderedAccordingToLocale(dayFirst: String, monthFirst: String, context: Context): String {
    val order = DateFormat.getDateFormatOrder(context)
    // Example: an order of "Mdy" puts M at 0 and d at 1, so monthFirst is returned; if 'd' were
    // absent, indexOf gives -1 and dayFirst wins.
    return when (order.indexOf('d') < order.indexOf('M')) {
        true -> dayFirst
        false -> monthFirst
    }
}

fun formatDayMonthString(
    date: LocalDate,
    patternDayFirst: String,
    patternMonthFirst: String,
    context: Context,
) = DateTimeFormatter
    .ofPattern(orderedAccordingToLocale(patternDayFirst, patternMonthFirst, context))
    .format(date)

fun getCurrentHour(device: GarbeliaDevice): Int =
    Calendar.getInstance(device.timeZone).get(Calendar.HOUR_OF_DAY)
