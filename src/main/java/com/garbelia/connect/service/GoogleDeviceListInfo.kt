/*
 * Describes one device entry for kotlinx.serialization; only serialNumber, name and model are
 * required, and name is the only mutable field.
 */
package com.garbelia.connect.service

import com.garbelia.connect.util.ISO8601Date
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * Every other property defaults to null, so input that lacks it still decodes; the three
 * timestamps go through the ISO8601Date serializer as LocalDateTime.
 */
@Serializable
data class GoogleDeviceListInfo (
    val serialNumber: String,
    var name:String,
    val model: String,
    val generation: Int? = null,
    val protocolVersion: Int? = null,
    val lat: Int? = null,
    val lon: Int? = null,
    @Serializable(with = ISO8601Date::class)
    val registeredAt: LocalDateTime? = null,
    @Serializable(with = ISO8601Date::class)
    val createdAt: LocalDateTime? = null,
    @Serializable(with = ISO8601Date::class)
    val updatedAt: LocalDateTime? = null
)
