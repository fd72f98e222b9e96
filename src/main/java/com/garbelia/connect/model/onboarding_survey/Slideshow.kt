/*
 * Lists the three slideshow identifiers used in onboarding.
 */
package com.garbelia.connect.model.onboarding_survey

enum class Slideshow {
    Welcome,
    DrinkingWater,
    WorkingWater
}
