/*
 * Reads screen size and converts dp to pixels from the system display metrics rather than from an
 * activity's resources.
 */
package com.garbelia.connect.util

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

/**
 * Example: 16 dp at density 2.0 gives 32 px after rounding.
 */
fun screenDpToPx(dp: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp,
    Resources.getSystem().displayMetrics,
)
    .roundToInt()
