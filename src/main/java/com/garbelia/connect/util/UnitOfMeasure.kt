package com.garbelia.connect.util

/**
 * There are two types of units - US (Gallons, Ounces) vs. Metric (Liters, Milliliters).
 */
enum class UnitOfMeasure {
    /**
     * Declaration order fixes each constant's ordinal; renaming changes name() and valueOf().
     */
    Gallons,
    Liters,
    Ounces,
    Milliliters,
}
