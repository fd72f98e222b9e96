/*
 * Serializable set of integer resource IDs describing one onboarding slideshow page.
 */
package com.garbelia.connect.fragments.onboarding_slideshow

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingSlideshowPageData(
    val title: Int,
    val body: Int,
    val image: Int,
    val nextButton: Int,
)
