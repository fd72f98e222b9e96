/*
 * Maps between the app's user models and the Google backend's user models, and implements the
 * account service on top of GoogleApiHelper commands. createAccount, updateAccount and
 * fetchProfile use the top-level converters, and phones travel as a country code, a space and the
 * number. Signing in runs keepCredentials, which stores the credentials, and then startSession,
 * which loads the profile into GarbeliaUserModel before listeners are notified. Sign-in, cached
 * sign-in and an explicit refresh all share the same profile fetch.
 */
package com.garbelia.connect.service

import com.garbelia.connect.model.GarbeliaUserInfoToBeUpdated
import com.garbelia.connect.model.GarbeliaUserModel
import com.garbelia.connect.util.SharedPreferencesUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Converts a GarbeliaUserInfoToBeUpdated to a GarbeliaGoogleUserInfoToBeUpdated
 */
internal fun convertGarbeliaUserInfoToBeUpdatedToGoogleUserInfoToBeUpdated(garbeliaUser: GarbeliaUserInfoToBeUpdated): GarbeliaGoogleUserInfoToBeUpdated {
    // Only the names and the phone are copied; other fields of the update keep the defaults of a
    // new GarbeliaGoogleUserInfoToBeUpdated.
    val googleUser = GarbeliaGoogleUserInfoToBeUpdated()

    googleUser.firstName = garbeliaUser.firstname
    googleUser.lastName = garbeliaUser.lastname
    // The update has no country code of its own, so the current user's code is prefixed, and
    // currentUser!! throws when no user is set; for example code "+1" and phone "5550100" give "+1
    // 5550100", while an empty phone is sent as null.
    googleUser.mobilePhoneNumber = if (garbeliaUser.phone.isEmpty()) null else GarbeliaUserModel.currentUser!!.phoneCountryCode + " " + garbeliaUser.phone

    return googleUser
}

/**
 * Converts a GarbeliaGoogleUserModel to a GarbeliaUserModel
 */
internal fun convertGoogleUserToGarbeliaUser(googleUser: GarbeliaGoogleUserModel): GarbeliaUserModel {

    val garbeliaUser = GarbeliaUserModel()

    garbeliaUser.email = googleUser.email

    // fetchProfile clears this copied password afterwards, so a loaded profile never keeps one on
    // the current user.
    garbeliaUser.password = googleUser.password

    garbeliaUser.firstname = googleUser.firstName

    garbeliaUser.lastname = googleUser.lastName

    garbeliaUser.country = googleUser.country

    // The Google model's address becomes street here, and convertGarbeliaUserToGoogleUser maps
    // street back to address.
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
        // The device locale's country is only the fallback region: a number written with a leading
        // + takes its own country code, so "+1 5550100" gives countryCode 1 and phoneCountryCode
        // "+1", with phone holding the national formatting of the rest.
        val phoneNumberUtils: PhoneNumberUtil = PhoneNumberUtil.getInstance()

        val phoneNumberObj : Phonenumber.PhoneNumber = phoneNumberUtils.parse(googleUser.mobilePhoneNumber, Locale.getDefault().country)

        garbeliaUser.phone = phoneNumberUtils.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)

        garbeliaUser.phoneCountryCode = "+" + phoneNumberObj.countryCode.toString()
    } catch (e: Exception) {
        // A number the library cannot parse is kept whole in phone, and phoneCountryCode stays at
        // its default.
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

/**
 * The UserService over the Google backend's account commands. Signing in keeps the credentials in
 * GoogleCredentials.currentCredentials and caches them in the shared preferences; the session
 * starts once the profile has loaded into GarbeliaUserModel.
 */
class GoogleUserService : UserService() {
    private val commandFactory = GoogleApiCommandFactory()
    /**
     * ignoreUnknownKeys lets replies carry fields that AuthSuccessResponse and
     * GarbeliaGoogleUserModel don't declare, instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Built anew on each access from the application context; the !! throws when the context
     * reference returns null.
     */
    private val preferences: SharedPreferencesUtil
        get() = SharedPreferencesUtil(applicationContextReference.get()!!)

    override fun authenticate(username: String, password: String, success: () -> Unit, failure: (AuthenticationErrorCode) -> Unit) {
        // Sign-in succeeds only if the reply decodes and the profile fetch after it succeeds; a
        // reply that does not decode gives UnknownError, while a rejected request is mapped by
        // AuthenticationErrorUtil.
        GoogleApiHelper.getInstance().execute(commandFactory.authenticateCommand(username, password), {
            if (keepCredentials(it)) startSession(success, failure) else failure(AuthenticationErrorCode.UnknownError)
        }, { failure(AuthenticationErrorUtil.getErrorCodeForGoogleError(it)) })
    }

    /**
     * Checks only that credentials are cached, not whether they are still accepted by the backend.
     */
    override fun hasCachedCredentials(): Boolean = preferences.googleCachedCredentials != null

    /**
     * Without cached credentials this fails with AuthenticationError and sends no request;
     * otherwise the cached credentials become current before startSession fetches the profile.
     */
    override fun authenticateUsingCachedCredentials(success: () -> Unit, failure: (AuthenticationErrorCode) -> Unit) {
        // GoogleApiHelper refreshes the cached access token first if it has expired.
        GoogleCredentials.currentCredentials = preferences.googleCachedCredentials
            ?: return failure(AuthenticationErrorCode.AuthenticationError)
        startSession(success, failure)
    }

    /**
     * There is no sign-out command: the credentials and the current user are dropped locally.
     */
    override fun logOut(complete: () -> Unit) {
        // Credentials, cache and current user are all cleared before listeners are notified, so a
        // listener reading the current user sees none; complete runs last.
        GoogleCredentials.currentCredentials = null
        preferences.clearCachedCredentials()
        GarbeliaUserModel.setCurrentUser(null)
        notifyListenersUserSessionEnded()
        complete()
    }

    override fun fetchUserProfileAndUpdateCached(success: () -> Unit, failure: (FetchUserProfileErrorCode) -> Unit) {
        // Reuses the sign-in profile fetch, but reports errors as FetchUserProfileErrorCode and
        // does not notify session listeners.
        fetchProfile(success) { failure(FetchUserProfileErrorUtil.getErrorCodeForGoogleError(it)) }
    }

    override fun createAccount(user: GarbeliaUserModel, success: () -> Unit, failure: (AccountCreationErrorCode) -> Unit) {
        // The new account's data, password included, is sent as is; success neither signs in nor
        // changes the current user.
        GoogleApiHelper.getInstance().execute(commandFactory.createAccountCommand(convertGarbeliaUserToGoogleUser(user)), {
            success()
        }, { failure(AccountCreationErrorUtil.getErrorCodeForGoogleError(it)) })
    }

    override fun updateAccount(userInfoToBeUpdated: GarbeliaUserInfoToBeUpdated, success: () -> Unit, failure: () -> Unit) {
        // The conversion reads the current user's phone country code whenever a phone is given.
        val command = commandFactory.updateUserAccount(convertGarbeliaUserInfoToBeUpdatedToGoogleUserInfoToBeUpdated(userInfoToBeUpdated))
        GoogleApiHelper.getInstance().execute(command, {
            // The local model changes only after the backend accepts the update, and only if a
            // user is current; with none, success is still reported.
            GarbeliaUserModel.getCurrentUser()?.let { userInfoToBeUpdated.updateGarbeliaUserModel(it) }
            success()
        }, { failure() })
    }

    /**
     * The Google backend has no confirmation command.
     */
    override fun confirmAccount(token: String, success: () -> Unit, failure: () -> Unit) {
        failure()
    }

    override fun requestPasswordReset(email: String, success: () -> Unit, failure: () -> Unit) {
        // The reply body is ignored; only success or failure is passed on.
        GoogleApiHelper.getInstance().execute(commandFactory.resetPasswordCommand(email), { success() }, { failure() })
    }

    /**
     * The Google backend has no command that takes a reset token.
     */
    override fun resetPassword(newPassword: String, token: String, success: () -> Unit, failure: (ResetPasswordErrorCode) -> Unit) {
        failure(ResetPasswordErrorCode.UnknownError)
    }

    /**
     * The command takes only the new password, so the old one is checked first by signing in
     * with it.
     */
    override fun updatePassword(oldPassword: String, newPassword: String, success: () -> Unit, failure: (UpdatePasswordErrorCode) -> Unit) {
        // The email comes from the current user; with none, this fails at once with UnknownError
        // and sends nothing.
        val email = GarbeliaUserModel.getCurrentUser()?.email ?: return failure(UpdatePasswordErrorCode.UnknownError)
        GoogleApiHelper.getInstance().execute(commandFactory.authenticateCommand(email, oldPassword), {
            // The credentials from this sign-in replace the current and cached ones before the new
            // password is sent.
            keepCredentials(it)
            GoogleApiHelper.getInstance().execute(commandFactory.updatePassword(newPassword), { success() }, {
                failure(UpdatePasswordErrorCode.UnknownError)
            })
        }, {
            // A 401 from the sign-in means the old password was wrong; any other sign-in failure,
            // like a failed update, gives UnknownError.
            failure(if (it.httpStatusCode == 401) UpdatePasswordErrorCode.InvalidCurrentPassword else UpdatePasswordErrorCode.UnknownError)
        })
    }

    override fun deleteAccount(success: () -> Unit, failure: () -> Unit) {
        // After deletion, logOut clears the local session and then calls success; a failed delete
        // leaves the session as it was.
        GoogleApiHelper.getInstance().execute(commandFactory.deleteAccountCommand(), { logOut(success) }, { failure() })
    }

    /**
     * Returns false when the sign-in reply does not parse as AuthSuccessResponse.
     */
    private fun keepCredentials(result: Result<BaseSuccess>): Boolean {
        // A null response makes the !! throw inside runCatching, so it ends as null, just like a
        // body that fails to decode.
        val auth = runCatching { json.decodeFromJsonElement<AuthSuccessResponse>(result.response!!.data) }.getOrNull()
            ?: return false
        val credentials = GoogleCredentials(auth)
        GoogleCredentials.currentCredentials = credentials
        preferences.googleCachedCredentials = credentials
        // userId is stored apart from the credentials because fetchProfile copies it onto each
        // loaded user.
        preferences.userId = auth.userId
        return true
    }

    private fun startSession(success: () -> Unit, failure: (AuthenticationErrorCode) -> Unit) {
        // Listeners hear of the session only once the profile is in GarbeliaUserModel; a failed
        // fetch starts no session but leaves the stored credentials in place.
        fetchProfile({
            notifyListenersUserSessionStarted()
            success()
        }) { failure(AuthenticationErrorUtil.getErrorCodeForGoogleError(it)) }
    }

    private fun fetchProfile(success: () -> Unit, failure: (Result<BaseError>) -> Unit) {
        GoogleApiHelper.getInstance().execute(commandFactory.fetchUserProfileCommand(), { result ->
            val googleUser = runCatching { json.decodeFromJsonElement<GarbeliaGoogleUserModel>(result.response!!.data) }.getOrNull()
                ?: return@execute failure(Result(result.httpStatusCode, null))
            val user = convertGoogleUserToGarbeliaUser(googleUser)
            // convertGoogleUserToGarbeliaUser sets no userId, so it is restored from the
            // preferences, and the password dropped, before the user becomes current.
            user.password = null
            user.userId = preferences.userId
            GarbeliaUserModel.setCurrentUser(user)
            success()
        }, failure)
    }
}
