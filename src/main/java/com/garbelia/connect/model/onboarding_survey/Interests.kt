/*
 * Enumerates the interest categories that survey results keep as a set.
 */
package com.garbelia.connect.model.onboarding_survey

enum class Interests {
  Health,
  Safety,
  Environment,
  Economics,
  Convenience,
  Comfort,
  Technology,
  Aesthetics,
}
