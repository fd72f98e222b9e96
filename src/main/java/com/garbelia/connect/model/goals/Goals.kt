/*
 * Serializable user goals; either value may be null when unset.
 */
package com.garbelia.connect.model.goals

import kotlinx.serialization.Serializable

@Serializable
data class Goals(
    var dailyConsumptionGoal: Float? = null,
    var workingWaterBudget: Float? = null
)
