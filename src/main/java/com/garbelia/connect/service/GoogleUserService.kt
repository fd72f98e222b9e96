package com.garbelia.connect.service

import com.garbelia.connect.model.GarbeliaUserInfoToBeUpdated
import com.garbelia.connect.model.GarbeliaUserModel
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.util.Locale

/**
 * Converts a GarbeliaUserInfoToBeUpdated to a GarbeliaGoogleUserInfoToBeUpdated
 */
internal fun convertGarbeliaUserInfoToBeUpdatedToGoogleUserInfoToBeUpdated(garbeliaUser: GarbeliaUserInfoToBeUpdated): GarbeliaGoogleUserInfoToBeUpdated {
    val googleUser = GarbeliaGoogleUserInfoToBeUpdated()

    googleUser.firstName = garbeliaUser.firstname
    googleUser.lastName = garbeliaUser.lastname
    // The country code comes from the current user, not from the input, e.g. "+1" and "5551234567"
    // give "+1 5551234567". An empty phone is sent as null.
    googleUser.mobilePhoneNumber = if (garbeliaUser.phone.isEmpty()) null else GarbeliaUserModel.currentUser!!.phoneCountryCode + " " + garbeliaUser.phone

    return googleUser
}

/**
 * Converts a GarbeliaGoogleUserModel to a GarbeliaUserModel
 */
internal fun convertGoogleUserToGarbeliaUser(googleUser: GarbeliaGoogleUserModel): GarbeliaUserModel {

    val garbeliaUser = GarbeliaUserModel()

    garbeliaUser.email = googleUser.email

    garbeliaUser.password = googleUser.password

    garbeliaUser.firstname = googleUser.firstName

    garbeliaUser.lastname = googleUser.lastName

    garbeliaUser.country = googleUser.country

    garbeliaUser.street = googleUser.address

    garbeliaUser.city = googleUser.city

    garbeliaUser.state = googleUser.state

    garbeliaUser.zip = googleUser.zip

    // With no phone, phone and phoneCountryCode keep the defaults of a new GarbeliaUserModel.
    if (googleUser.mobilePhoneNumber == null) {
        return garbeliaUser
    }

    // separate countryCode from phoneNumber
    try {
        val phoneNumberUtils: PhoneNumberUtil = PhoneNumberUtil.getInstance()

        // The default locale's region is used only when the stored string has no leading "+"
        // country code.
        val phoneNumberObj : Phonenumber.PhoneNumber = phoneNumberUtils.parse(googleUser.mobilePhoneNumber, Locale.getDefault().country)

        garbeliaUser.phone = phoneNumberUtils.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)

        // For example, "+1 5551234567" gives phoneCountryCode "+1" and phone "(555) 123-4567".
        garbeliaUser.phoneCountryCode = "+" + phoneNumberObj.countryCode.toString()
    } catch (e: Exception) {
        // If parsing fails, the raw stored string is kept as the phone and phoneCountryCode is
        // left unset.
        garbeliaUser.phone = googleUser.mobilePhoneNumber
    }

    return garbeliaUser
}

/**
 * Converts a GarbeliaUserModel to a GarbeliaGoogleUserModel
 */
internal fun convertGarbeliaUserToGoogleUser(garbeliaUser: GarbeliaUserModel): GarbeliaGoogleUserModel {

    val googleUser = GarbeliaGoogleUserModel()

    googleUser.email = garbeliaUser.email

    googleUser.password = garbeliaUser.password

    googleUser.firstName = garbeliaUser.firstname

    googleUser.lastName = garbeliaUser.lastname

    googleUser.country = garbeliaUser.country

    googleUser.address = garbeliaUser.street

    googleUser.city = garbeliaUser.city

    googleUser.state = garbeliaUser.state

    googleUser.zip = garbeliaUser.zip

    // Writes the "code space number" form that convertGoogleUserToGarbeliaUser parses back. A null
    // or empty phone is sent as null.
    googleUser.mobilePhoneNumber =
        if (garbeliaUser.phone.isNullOrEmpty()) null else garbeliaUser.phoneCountryCode + " " + garbeliaUser.phone

    return googleUser
}
