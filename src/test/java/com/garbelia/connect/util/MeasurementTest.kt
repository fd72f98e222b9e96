/*
 * Checks Measurement.convert between volume units, with Float results kept and Int results
 * rounded.
 */
package com.garbelia.connect.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MeasurementTest {
    @Test
    fun convertsThroughMillilitresAndRoundsWholeNumbers() {
        // Runs on the Robolectric host with the app's own package and resources.
        assertEquals("com.garbelia.connect", RuntimeEnvironment.getApplication().packageName)
        // 2 × 3.78541 L per US gallon = 7.57082.
        assertEquals(7.57082f, Measurement(2f, UnitOfMeasure.Gallons).convert(UnitOfMeasure.Liters), 0.0001f)
        // 1000 ml is about 33.81 US fluid ounces, and the Int result is 34, so it is rounded, not
        // truncated.
        assertEquals(34, Measurement(1000, UnitOfMeasure.Milliliters).convert(UnitOfMeasure.Ounces))
        // 1 oz is about 0.0296 L, which rounds to 0.
        assertEquals(0, Measurement(1, UnitOfMeasure.Ounces).convert(UnitOfMeasure.Liters))
    }
}
