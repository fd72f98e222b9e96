package com.garbelia.connect.util

/**
 * Overrides that tests can set to change app behaviour.
 *
 * All fields default to "no change from normal"; [reset] restores the defaults.
 */
object TestOverrides {

    /**
     * When true, the app acts as if the region is EU.
     */
    var actAsEu: Boolean = false

    /**
     * Must return every field to its declared default; extend it when adding fields.
     */
    fun reset() {
        actAsEu = false
    }
}
