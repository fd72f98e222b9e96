/*
 * Serializable error payload: a message plus optional per-field validation maps, empty by default.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetails(
        val message: String,
        val inputValidation: List<Map<String, String>> = emptyList<Map<String, String>>()
)
