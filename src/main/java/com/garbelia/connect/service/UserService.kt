package com.garbelia.connect.service

import android.content.Context
import com.garbelia.connect.model.GarbeliaUserInfoToBeUpdated
import com.garbelia.connect.model.GarbeliaUserModel
import java.lang.ref.WeakReference

/**
 * Abstract implementation of a user service.
 */
abstract class UserService {

    /**
     * Starts empty, so get() returns null until setContext is called; subclasses must handle that.
     */
    protected var applicationContextReference = WeakReference<Context?>(null)

    /**
     * List of listeners which are a weak reference to the objects to
     * avoid any memory leaks.
     */
    private val listeners = mutableListOf<WeakReference<UserSessionListener>>()

    companion object {
        // Exposed as a static field to Java callers. It is a var so the default implementation can
        // be replaced.
        @JvmField
        var instance: UserService = AylaUserService()
    }

    /**
     * Attempt to sign in to the service using the credentials provided.
     */
    abstract fun authenticate(username: String, password: String, success: () -> Unit, failure: (AuthenticationErrorCode) -> Unit)

    /**
     * Returns true if credentials from a prior sign in exist.
     */
    abstract fun hasCachedCredentials(): Boolean

    /**
     * Attempt to sign in to the service using previously cached (stored) credentials.
     */
    abstract fun authenticateUsingCachedCredentials(success: () -> Unit, failure: (AuthenticationErrorCode) -> Unit)

    abstract fun logOut(complete: () -> Unit)

    /**
     * Return the profile associated with the user signed in to the service.
     */
    abstract fun fetchUserProfileAndUpdateCached(success: () -> Unit, failure: (FetchUserProfileErrorCode) -> Unit)

    /**
     * Create a user with the provided properties using available account type
     * fields.
     */
    abstract fun createAccount(user: GarbeliaUserModel, success: () -> Unit, failure: (AccountCreationErrorCode) -> Unit)

    abstract fun updateAccount(userInfoToBeUpdated: GarbeliaUserInfoToBeUpdated, success: () -> Unit, failure: () -> Unit)

    abstract fun confirmAccount(token: String, success: () -> Unit, failure: () -> Unit)

    abstract fun requestPasswordReset(email: String, success: () -> Unit, failure: () -> Unit)

    abstract fun resetPassword(newPassword: String, token: String, success: () -> Unit, failure: (ResetPasswordErrorCode) -> Unit)

    abstract fun updatePassword(oldPassword: String, newPassword: String, success: () -> Unit, failure: (UpdatePasswordErrorCode) -> Unit)

    abstract fun deleteAccount(success: () -> Unit, failure: () -> Unit)

    /**
     * Held weakly, so a listener with no other strong reference may be collected and stop getting
     * events. Adding the same listener twice notifies it twice.
     */
    fun addUserSessionListener(listener: UserSessionListener): Boolean {
        return listeners.add(WeakReference(listener))
    }

    /**
     * Removes only the first matching entry and returns null if none matches. Entries whose
     * referents were collected are never pruned.
     */
    fun removeUserSessionListener(listener: UserSessionListener) =
        listeners.find { it.get() == listener }?.let { listeners.remove(it) }

    fun clearListeners() = listeners.clear()

    /**
     * mapNotNull first builds a separate list, so a listener may remove itself during onLogin
     * without disturbing the iteration.
     */
    fun notifyListenersUserSessionStarted() =
        listeners.mapNotNull { it.get() }.forEach { it.onLogin() }

    fun notifyListenersUserSessionEnded() =
        listeners.mapNotNull { it.get() }.forEach { it.onLogout() }

    /**
     * Set the application context
     */
    fun setContext(applicationContext: Context) {
        // Replaces any earlier context reference.
        applicationContextReference = WeakReference(applicationContext)
    }
}
