package com.garbelia.connect.model

/**
 * The app's view of a user account; the signed-in user is kept in the companion.
 */
class GarbeliaUserModel {
    var email: String? = null
    var password: String? = null
    var firstname: String? = null
    var lastname: String? = null
    var country: String? = null
    var street: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var phone: String? = null
    var phoneCountryCode: String? = null
    var userId: String? = null

    companion object {
        private var signedInUser: GarbeliaUserModel? = null

        /** The signed-in user, or null when nobody is signed in. */
        val currentUser: GarbeliaUserModel?
            @JvmName("currentUserValue") get() = signedInUser

        @JvmStatic
        fun getCurrentUser(): GarbeliaUserModel? = signedInUser

        @JvmStatic
        fun setCurrentUser(user: GarbeliaUserModel?) {
            signedInUser = user
        }
    }
}
