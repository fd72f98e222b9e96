package com.garbelia.connect.service

import com.garbelia.aylasdk.AylaUser
import com.garbelia.connect.model.GarbeliaUserModel

/**
 * The password is copied too, and the Ayla uuid becomes userId.
 */
fun convertAylaUserToGarbeliaUser(aylaUser: AylaUser): GarbeliaUserModel {
    val garbeliaUser = GarbeliaUserModel().apply {
        this.email = aylaUser.email
        this.password = aylaUser.password
        this.firstname = aylaUser.firstname
        this.lastname = aylaUser.lastname
        this.country = aylaUser.country
        this.street = aylaUser.street
        this.city = aylaUser.city
        this.state = aylaUser.state
        this.zip = aylaUser.zip
        this.phone = aylaUser.phone
        this.phoneCountryCode = aylaUser.phoneCountryCode
        this.userId = aylaUser.uuid
    }
    return garbeliaUser
}

/**
 * userId is not written back to uuid, so a round trip through both converters drops the
 * identifier.
 */
fun convertGarbeliaUserToAylaUser(garbeliaUser: GarbeliaUserModel): AylaUser {
    val aylaUser = AylaUser().apply {
        this.email = garbeliaUser.email
        this.password = garbeliaUser.password
        this.firstname = garbeliaUser.firstname
        this.lastname = garbeliaUser.lastname
        this.country = garbeliaUser.country
        this.street = garbeliaUser.street
        this.city = garbeliaUser.city
        this.state = garbeliaUser.state
        this.zip = garbeliaUser.zip
        this.phone = garbeliaUser.phone
        this.phoneCountryCode = garbeliaUser.phoneCountryCode
    }
    return aylaUser
}
