/*
 * Serializes LocalDateTime values as ISO date-time strings for kotlinx.serialization, writing null
 * as an empty string, and parses them back with the same formatter.
 */
package com.garbelia.connect.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializer(forClass = LocalDateTime::class)
object ISO8601Date : KSerializer<LocalDateTime?> {
    override fun serialize(encoder: Encoder, value: LocalDateTime?) =
        encoder.encodeString(value?.format(DateTimeFormatter.ISO_DATE_TIME) ?: "")

    /**
     * ISO_DATE_TIME also accepts an offset or zone suffix, which is dropped when building the
     * LocalDateTime.
     */
    override fun deserialize(decoder: Decoder): LocalDateTime =
        LocalDateTime.parse(decoder.decodeString(), DateTimeFormatter.ISO_DATE_TIME)
}
