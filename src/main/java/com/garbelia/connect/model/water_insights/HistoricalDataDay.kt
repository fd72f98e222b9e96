/*
 * Pairs a calendar date with a usage value that may be null.
 */
package com.garbelia.connect.model.water_insights

import java.time.LocalDate

data class HistoricalDataDay(val date: LocalDate, val usage: Int?)
