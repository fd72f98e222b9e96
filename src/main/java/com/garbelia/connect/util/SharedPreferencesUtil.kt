/*
 * Keeps a user name, user id, cloud provider name and cached Google credentials in the app's
 * default SharedPreferences, each under its own key. Strings are stored as is, while credentials
 * go through kotlinx JSON. Every write uses apply(), so it is queued in the background rather than
 * committed before the setter returns.
 */
package com.garbelia.connect.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.garbelia.connect.service.GoogleCredentials

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SharedPreferencesUtil(context: Context) {

    companion object {
        const val PREFERENCE_USERNAME_KEY = "username"
        const val PREFERENCE_GOOGLE_USERID_KEY = "google_userId"
        const val PREFERENCE_GOOGLE_CREDENTIALS_KEY = "google_credentials"
        const val PREFERENCE_CLOUD_PROVIDER_KEY = "cloud_provider"
    }

    private var prefs: SharedPreferences? = null

    /**
     * A key that was never written reads back as an empty string, not null.
     */
    var username: String?
        get() = prefs?.getString(PREFERENCE_USERNAME_KEY,"")
        set(value) = prefs?.edit()?.putString(PREFERENCE_USERNAME_KEY, value)?.apply() ?: Unit

    var userId: String?
        get() = prefs?.getString(PREFERENCE_GOOGLE_USERID_KEY,"")
        set(value) = prefs?.edit()?.putString(PREFERENCE_GOOGLE_USERID_KEY, value)?.apply() ?: Unit

    var googleCachedCredentials: GoogleCredentials?
        get() {
            val stringCredentials =
                prefs?.getString(PREFERENCE_GOOGLE_CREDENTIALS_KEY, null) ?: return null
            return Json.decodeFromString<GoogleCredentials?>(stringCredentials)
        }
        set(value) {
            // Setting null stores the JSON literal null, which the getter decodes back to null;
            // clearCachedCredentials removes the key instead.
            val encoded: String = Json.encodeToString(value)
            prefs?.edit()?.putString(PREFERENCE_GOOGLE_CREDENTIALS_KEY, encoded)?.apply() ?: Unit
        }

    var cloudProviderName: String?
        get() = prefs?.getString(PREFERENCE_CLOUD_PROVIDER_KEY, "")
        set(value) = prefs?.edit()?.putString(PREFERENCE_CLOUD_PROVIDER_KEY, value)?.apply() ?: Unit

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun clearCachedCredentials() {
        prefs?.edit()?.remove(PREFERENCE_GOOGLE_CREDENTIALS_KEY)?.apply() ?: Unit
    }
}
