/*
 * Wraps a value with its unit and converts it to other volume units, handling Int and Float values
 * and returning other types unchanged. Conversion goes through milliliters: the value is
 * multiplied by its unit's size in milliliters and divided by the target unit's size.
 */
package com.garbelia.connect.util

import kotlin.math.roundToInt

class Measurement<T>(val value: T, private val unit: UnitOfMeasure) {
    val gallons: T
        get() = convert(UnitOfMeasure.Gallons)

    /**
     * The generic value is matched at runtime; the cast back to T holds because each branch
     * returns the same type it received.
     */
    fun convert(to: UnitOfMeasure): T {
        val value = value

        @Suppress("UNCHECKED_CAST")
        return when (value) {
            is Int -> convert(value, to)
            is Float -> convert(value, to)
            else -> value
        } as T
    }

    private fun convert(value: Float, to: UnitOfMeasure): Float {
        if (this.unit == to) {
            return value
        }

        val from: Float = when (this.unit) {
            UnitOfMeasure.Milliliters -> 1.0f
            UnitOfMeasure.Liters -> 1_000f
            UnitOfMeasure.Gallons -> 3785.41f
            UnitOfMeasure.Ounces -> 29.5735f
        }
        val toConvertedBy: Float = when (to) {
            UnitOfMeasure.Milliliters -> 1.0f
            UnitOfMeasure.Liters -> 1_000f
            UnitOfMeasure.Gallons -> 3785.41f
            UnitOfMeasure.Ounces -> 29.5735f
        }

        // Example: 2 gallons to liters is 2 * 3785.41 / 1000 = 7.57082.
        return value * from / toConvertedBy
    }

    private fun convert(value: Float?, to: UnitOfMeasure): Float? {
        return value?.let { convert(it, to) }
    }

    /**
     * Int results are rounded to the nearest whole number: 1 liter in ounces is about 33.81 and
     * becomes 34.
     */
    private fun convert(value: Int, to: UnitOfMeasure): Int {
        return convert(value.toFloat(), to).roundToInt()
    }

    private fun convert(value: Int?, to: UnitOfMeasure): Int? {
        return value?.let { convert(it, to) }
    }
}
