/*
 * Holds survey answers and seen slideshows as a serializable record with empty defaults.
 */
package com.garbelia.connect.model.onboarding_survey

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingSurveyResults(
  var householdSize: Int? = null,
  var interests: Set<Interests> = emptySet(),
  var slideshowsSeen: Set<Slideshow> = emptySet()
)
