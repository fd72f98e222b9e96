/*
 * Names the two system kinds: working water and drinking water.
 */
package com.garbelia.connect.model

enum class SystemTypes {
    WorkingWater, DrinkingWater
}
