/*
 * Implements the user account operations on top of the Ayla SDK session and login managers:
 * sign-in, sign-up, profile fetch and update, password changes, logout and deletion. Results
 * arrive through SDK callbacks and are turned into the app's success and failure callbacks and
 * error codes. Once a profile is obtained, the AylaUser is stored on AMAPCore and a converted copy
 * goes into GarbeliaUserModel. Sign-in also caches the authorization and registers this object as
 * a session listener, so refreshed authorizations are cached again. cleanupSession undoes the
 * cache and the model and tells listeners the session ended.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.AylaUser
import com.garbelia.connect.model.GarbeliaUserModel
import android.content.Context
import com.android.volley.Response
import com.garbelia.aylasdk.AylaEmailTemplate
import com.garbelia.aylasdk.MiteNia
import com.garbelia.aylasdk.AylaSessionManager
import com.garbelia.aylasdk.auth.AylaAuthProvider
import com.garbelia.aylasdk.auth.AylaAuthorization
import com.garbelia.aylasdk.auth.CachedAuthProvider
import com.garbelia.aylasdk.auth.UsernameAuthProvider
import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.error.ErrorListener
import com.garbelia.connect.R
import com.garbelia.connect.framework.AMAPCore
import com.garbelia.connect.framework.AccountSettings
import com.garbelia.connect.framework.ContactManager
import com.garbelia.connect.model.GarbeliaUserInfoToBeUpdated
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.GarbeliaCommons

/**
 * Copies the profile fields one by one, including the password, and maps the Ayla uuid to userId.
 * The result is a new model that is not linked to the AylaUser.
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
 * Builds a new AylaUser from the same eleven profile fields. userId is not copied, so the uuid
 * stays as AylaUser() sets it.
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

/**
 * Bridges the app's UserService onto the Ayla SDK and keeps GarbeliaUserModel, the shared AylaUser
 * and the cached authorization in step.
 */
class AylaUserService : UserService(), AylaSessionManager.SessionManagerListener {

    /**
     * The AylaUser stored on AMAPCore keeps its password and uuid; only the model copy made below
     * is stripped.
     */
    private fun setCurrentGarbeliaUserGivenAylaUser(aylaUser: AylaUser) {
        AMAPCore.sharedInstance().currentUser = aylaUser

        val garbeliaUser = convertAylaUserToGarbeliaUser(aylaUser)
        // The password is dropped before the model is stored, so the current user model held by
        // GarbeliaUserModel never carries it.
        garbeliaUser.password = null
        GarbeliaUserModel.setCurrentUser(garbeliaUser)
    }

    private fun getAccountSettings(success: () -> Unit, failure: () -> Unit) {
        AMAPCore.sharedInstance().fetchAccountSettings(object : AccountSettings.AccountSettingsCallback() {
            override fun settingsUpdated(settings: AccountSettings?, error: AylaError?) {
                // The base callback runs first, before the user model is rebuilt.
                super.settingsUpdated(settings, error)

                // A null settings object counts as failure, and GarbeliaUserModel is left
                // unchanged.
                if (settings != null) {
                    // The model is rebuilt from AMAPCore's current user, not from settings. That
                    // user must therefore already be set on AMAPCore when this callback fires.
                    setCurrentGarbeliaUserGivenAylaUser(AMAPCore.sharedInstance().currentUser)
                    success()
                } else {
                    failure()
                }
            }
        })
    }

    /**
     * Signs in in three steps: start a session with the username and password, cache the returned
     * authorization and listen to the session manager, then fetch account settings. Listeners are
     * told a session started, and success is called, only after the settings arrive. A settings
     * failure is reported as UnknownError even though the authorization is already cached by then.
     */
    override fun authenticate(
            username: String,
            password: String,
            success: () -> Unit,
            failure: (AuthenticationErrorCode) -> Unit) {
        fun onAuthorizationSuccess(auth: AylaAuthorization) {
            // The !! throws if the reference yields null; every method here that reads the context
            // shares this precondition.
            val context = applicationContextReference.get()!! as Context
            CachedAuthProvider.cacheAuthorization(context, auth)
            // This registration is what makes authorizationRefreshed run later and keep the cached
            // authorization current.
            AMAPCore.sharedInstance().sessionManager.addListener(this)
            getAccountSettings(
                {
                    notifyListenersUserSessionStarted()
                    success()
                },
                { failure(AuthenticationErrorCode.UnknownError) }
            )
        }

        fun onAuthorizationFailure(error: AylaError) {
            // AuthenticationErrorUtil maps the Ayla error to an app code, so callers never see the
            // raw AylaError.
            val errorCode = AuthenticationErrorUtil.getErrorCodeForAylaError(error)
            failure(errorCode)
        }

        val authProvider = UsernameAuthProvider(username, password)
        AMAPCore.sharedInstance().startSession((authProvider as AylaAuthProvider), Response.Listener { onAuthorizationSuccess(it) }, ErrorListener { onAuthorizationFailure(it) })
    }

    override fun createAccount(user: GarbeliaUserModel, success: () -> Unit, failure: (AccountCreationErrorCode) -> Unit) {
        val aylaUser = convertGarbeliaUserToAylaUser(user)

        val emailTemplate = AylaEmailTemplate()
        val context = applicationContextReference.get()!! as Context
        emailTemplate.emailSubject = context.getString(R.string.account_confirm_email_subject)
        val languageCode = GarbeliaCommons.instance.defaultLanguageCode
        // The template id ends in the language code, e.g. "en" gives "garbelia_confirmation_2_en".
        emailTemplate.emailTemplateId = "garbelia_confirmation_2_$languageCode"

        // On success the returned user becomes current. Unlike authenticate, no authorization is
        // cached and session listeners are not notified.
        MiteNia.sharedInstance().loginManager.signUp(aylaUser, emailTemplate, { newAylaUser ->
            setCurrentGarbeliaUserGivenAylaUser(newAylaUser)
            success()
        }, { error ->
            val errorCode = AccountCreationErrorUtil.getAccountCreationErrorCodeForAylaError(error)
            failure(errorCode)
        })
    }

    override fun confirmAccount(token: String, success: () -> Unit, failure: () -> Unit) {
        // Both results discard their payloads, so callers learn only whether the token was
        // accepted.
        MiteNia.sharedInstance().loginManager.confirmSignUp(token, { _ -> success() }, { _ -> failure() })
    }

    override fun deleteAccount(success: () -> Unit, failure: () -> Unit) {
        // Because of the safe calls, nothing runs and neither callback fires when there is no
        // session manager.
        AMAPCore.sharedInstance()?.sessionManager?.deleteAccount({ _ ->
            FirebaseFunctions.instance.logEvent("AccountDeleted")
            // Deletion is followed by logOut, which receives success as its completion. The caller
            // therefore hears back only after local session state has been handled.
            logOut(success)
        }, { _ -> failure() })
    }

    override fun fetchUserProfileAndUpdateCached(success: () -> Unit, failure: (FetchUserProfileErrorCode) -> Unit) {
        fun onFetchUserProfileSuccess(providedUser: AylaUser) {
            setCurrentGarbeliaUserGivenAylaUser(providedUser)
            success()
        }

        fun onFetchUserProfileFailure(error: AylaError) {
            // Every fetch error becomes UnknownError; the AylaError itself is not inspected.
            failure(FetchUserProfileErrorCode.UnknownError)
        }

        val request = AMAPCore.sharedInstance()?.sessionManager?.fetchUserProfile({ onFetchUserProfileSuccess(it) }, { onFetchUserProfileFailure(it) })
        // A null request, from a missing session manager or a null return, fails at once.
        // Otherwise the result comes later through the callbacks above.
        request ?: failure(FetchUserProfileErrorCode.UnknownError)
    }

    override fun hasCachedCredentials(): Boolean {
        val context = applicationContextReference.get()!! as Context
        // Only checks that a cached provider exists, not that it can still sign in.
        return CachedAuthProvider.getCachedProvider(context) != null
    }

    /**
     * Takes the same success path as authenticate. The difference is how it signs in: with the
     * cached provider, under the session name from AMAPCore's session parameters, instead of
     * starting a session with a username and password.
     */
    override fun authenticateUsingCachedCredentials(success: () -> Unit, failure: (AuthenticationErrorCode) -> Unit) {
        fun onAuthorizationSuccess(auth: AylaAuthorization) {
            val context = applicationContextReference.get()!! as Context
            CachedAuthProvider.cacheAuthorization(context, auth)
            AMAPCore.sharedInstance().sessionManager.addListener(this)
            getAccountSettings(
                {
                    notifyListenersUserSessionStarted()
                    success()
                },
                { failure(AuthenticationErrorCode.UnknownError) }
            )
        }

        fun onAuthorizationFailure(error: AylaError) {
            val errorCode = AuthenticationErrorUtil.getErrorCodeForAylaError(error)
            failure(errorCode)
        }

        val context = applicationContextReference.get()!! as Context
        // This is the same lookup that hasCachedCredentials tests.
        val authProvider = CachedAuthProvider.getCachedProvider(context)
        val sessionName = AMAPCore.sharedInstance().sessionParameters.sessionName
        MiteNia.sharedInstance().loginManager.signIn((authProvider as AylaAuthProvider), sessionName, { onAuthorizationSuccess(it) }, { onAuthorizationFailure(it) })
    }

    /**
     * Clears the cached authorization and the current user before notifying, so listeners told the
     * session ended see neither. updatePassword also calls it when re-authentication fails.
     */
    internal fun cleanupSession() {
        val context = applicationContextReference.get()!! as Context
        CachedAuthProvider.clearCachedAuthorization(context)
        GarbeliaUserModel.setCurrentUser(null)
        notifyListenersUserSessionEnded()
    }

    override fun logOut(complete: () -> Unit) {
        val sessionManager = AMAPCore.sharedInstance()?.sessionManager
        // Without a session manager, complete runs with no cleanup, so any cached authorization
        // and the current user model remain.
        if (sessionManager == null) {
            complete()
            return
        }

        // Either shutdown outcome clears local state before complete runs, so the caller sees the
        // same result whether or not the server call worked.
        sessionManager.shutDown({ _ ->
            cleanupSession()
            complete()
        }, { _ ->
            cleanupSession()
            complete()
        })
    }

    override fun requestPasswordReset(email: String, success: () -> Unit, failure: () -> Unit) {
        val sessionParameters = AMAPCore.sharedInstance().sessionParameters

        val emailTemplate = AylaEmailTemplate()
        val languageCode = GarbeliaCommons.instance.defaultLanguageCode
        if ("garbelia_passwd_reset_".isNotEmpty()) {
            // The template id ends in the language code, e.g. "de" gives
            // "garbelia_passwd_reset_de". The subject comes from localized resources.
            emailTemplate.emailTemplateId = "garbelia_passwd_reset_$languageCode"
            val context = applicationContextReference.get()!! as Context
            emailTemplate.emailSubject = context.getString(R.string.passwd_reset_email_subject)
        } else {
            emailTemplate.emailTemplateId = sessionParameters.resetPasswordEmailTemplateId
            emailTemplate.emailBodyHtml = sessionParameters.resetPasswordEmailBodyHTML
            emailTemplate.emailSubject = sessionParameters.resetPasswordEmailSubject
        }

        // The SDK results are dropped; success reports only that the SDK call succeeded.
        MiteNia.sharedInstance().loginManager.requestPasswordReset(email, emailTemplate, { success() }, { failure() })
    }

    override fun resetPassword(newPassword: String, token: String, success: () -> Unit, failure: (ResetPasswordErrorCode) -> Unit) {
        MiteNia.sharedInstance().loginManager.resetPassword(newPassword, token, { _ ->
            success()
        }, { error ->
            val errorCode = getResetPasswordErrorCodeFromAylaError(error)
            // getResetPasswordErrorCodeFromAylaError maps the error, so callers get a
            // ResetPasswordErrorCode rather than the AylaError.
            failure(errorCode)
        })
    }

    /**
     * Mirrors the current user's name, phone and country onto the owner contact, or creates a
     * contact if none exists yet. The update goes to an empty listener, so nothing reports whether
     * it succeeded. In the update branch, a missing current user throws at the !!.
     */
    private fun updateOwnerContact() {
        val contactManager = AMAPCore.sharedInstance().contactManager
        var contact = contactManager.ownerContact
        if (contact == null) {
            // A newly created contact is not filled from the model here; only an existing contact
            // is.
            contactManager.createOwnerContact()
        } else {
            val currentUser = GarbeliaUserModel.getCurrentUser()!!

            contact.firstname = currentUser.firstname
            contact.lastname = currentUser.lastname
            contact.phoneCountryCode = currentUser.phoneCountryCode
            contact.phoneNumber = currentUser.phone
            contact.country = currentUser.country
            // For example, firstname "Ana" and lastname "Ruiz" give "Ana Ruiz".
            contact.displayName = "${currentUser.firstname} ${currentUser.lastname}"
            // Both notification channels are switched on every time the account is updated,
            // overwriting any earlier setting on the contact.
            contact.wantsSmsNotification = true
            contact.wantsEmailNotification = true

            contactManager.updateContact(contact, object : ContactManager.ContactManagerListener() {

            })
        }
    }

    /**
     * Only first name, last name and phone are sent to the server. The local model and the shared
     * AylaUser change only after the server accepts them, and then the owner contact is synced.
     */
    override fun updateAccount(userInfoToBeUpdated: GarbeliaUserInfoToBeUpdated, success: () -> Unit, failure: () -> Unit) {
        var aylaUser = AylaUser()
        aylaUser.firstname = userInfoToBeUpdated.firstname
        aylaUser.lastname = userInfoToBeUpdated.lastname
        aylaUser.phone = userInfoToBeUpdated.phone

        val request = AMAPCore.sharedInstance()?.sessionManager?.updateUserProfile(aylaUser, { _ ->

            val existingUser = GarbeliaUserModel.getCurrentUser()!!
            // The update info decides which model fields change. This step runs before the
            // AylaUser copy below reads the fields back.
            userInfoToBeUpdated.updateGarbeliaUserModel(existingUser)
            // The shared AylaUser is updated in place from the updated model, keeping its uuid, so
            // that both copies stay in step.
            val updatedUser = GarbeliaUserModel.getCurrentUser()!!
            AMAPCore.sharedInstance().currentUser.apply {
                this.email = updatedUser.email
                this.password = updatedUser.password
                this.firstname = updatedUser.firstname
                this.lastname = updatedUser.lastname
                this.country = updatedUser.country
                this.street = updatedUser.street
                this.city = updatedUser.city
                this.state = updatedUser.state
                this.zip = updatedUser.zip
                this.phone = updatedUser.phone
                this.phoneCountryCode = updatedUser.phoneCountryCode
            }
            // Called before success, but its contact update is not awaited.
            updateOwnerContact()

            success()
        }, { _ -> failure() })

        // A null request means the update was never sent, so failure is called right away.
        request ?: failure()
    }

    /**
     * After a successful change, the user signs in again with the new password through
     * authenticate. That call re-caches the authorization and notifies session-started listeners
     * once more.
     */
    override fun updatePassword(oldPassword: String, newPassword: String, success: () -> Unit, failure: (UpdatePasswordErrorCode) -> Unit) {

        var sessionManager = AMAPCore.sharedInstance().sessionManager

        sessionManager.updatePassword(oldPassword, newPassword, { _ ->
            // Sign in again with the new password; a failed re-login ends the session
            var email = GarbeliaUserModel.getCurrentUser()!!.email!!
            authenticate(email, newPassword, { success() }, { _ ->
                failure(UpdatePasswordErrorCode.FailedToReAuthenticate)
                // failure is called before cleanupSession, so the caller hears of the failure
                // before listeners are told the session ended.
                cleanupSession()
            })
        }, { error ->
            val errorCode = getUpdatePasswordErrorCodeFromAylaError(error)
            // The password change itself failed here, so the session is left as it was.
            failure(errorCode)
        })
    }

    /**
     * The session manager this object registered with at sign-in calls this method. Re-caching
     * keeps the stored authorization up to date for later cached sign-in.
     */
    override fun authorizationRefreshed(sessionName: String, authorization: AylaAuthorization) {
        val context = applicationContextReference.get()!! as Context
        CachedAuthProvider.cacheAuthorization(context, authorization)
    }

    override fun sessionClosed(sessionName: String, error: AylaError) {

    }

}
