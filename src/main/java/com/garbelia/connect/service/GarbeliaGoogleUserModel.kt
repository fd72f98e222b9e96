package com.garbelia.connect.service

import kotlinx.serialization.Serializable

/**
 * Account fields as the Google backend names them. Every field defaults to null.
 */
@Serializable
data class GarbeliaGoogleUserModel(
    var email: String? = null,
    var password: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var country: String? = null,
    var mobilePhoneNumber: String? = null,
    var address: String? = null,
    var city: String? = null,
    var zip: String? = null,
    var state: String? = null,
)
