/*
 * Maps integer tank config codes to entries; fromInt throws NoSuchElementException when no entry
 * matches.
 */
package com.garbelia.connect.service

enum class EvolifeTankConfig(val value: Int) {
    Cabinet(1),
    TwoTank(2);
    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
