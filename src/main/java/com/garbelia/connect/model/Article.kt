package com.garbelia.connect.model

import com.garbelia.connect.model.onboarding_survey.Interests
import kotlinx.serialization.Serializable

/**
 * Property names are snake_case because the serialized keys default to the property names.
 */
@Serializable
data class Article(
    val title: String,
    val body: String,
    val link: String,
    // SystemTypes that this article is relevant to
    val system_types: List<SystemTypes>,

    // Interests that this article is relevant to
    val interests: List<Interests>,

    val image_id: Int

) {
}
