/*
 * Pairs a delay amount with its TimeUnit; an Int amount is widened to Long.
 */
package com.garbelia.connect.util

import androidx.annotation.Keep

import java.util.concurrent.TimeUnit

@Keep
data class TimeSpan (val offsetValue: Long, val timeUnit: TimeUnit) {

    constructor(offsetValueInt: Int, timeUnit: TimeUnit): this(offsetValueInt.toLong(), timeUnit)
}
