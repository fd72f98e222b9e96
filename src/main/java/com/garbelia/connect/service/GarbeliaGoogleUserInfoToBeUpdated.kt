/*
 * Carries optional first name, last name and mobile number, each null unless set, serializable by
 * kotlinx.serialization.
 */
package com.garbelia.connect.service

import kotlinx.serialization.Serializable

@Serializable
data class GarbeliaGoogleUserInfoToBeUpdated(
    var firstName: String? = null,
    var lastName: String? = null,
    var mobilePhoneNumber: String? = null,
)
