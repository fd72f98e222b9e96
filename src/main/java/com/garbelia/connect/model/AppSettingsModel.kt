/*
 * Holds one shared copy of the app settings, stored as JSON under a fixed key through
 * UserMetadataService and exposed as LiveData. reloadInstance reads the stored value once, and
 * clearInstance lets the next call read again. Every change is saved by writing the whole settings
 * object, and the save posts the object to data only after the store reports success. Posted
 * values arrive later, so data.value may not yet show a change that was just made.
 */
package com.garbelia.connect.model

import androidx.lifecycle.MutableLiveData
import com.garbelia.connect.service.UserMetadataService
import com.garbelia.connect.util.ISO8601Date
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class AppSettingsModel {
    companion object {
        const val datumKey = "CWS-app-settings"
        @JvmField
        val instance = AppSettingsModel()

        fun getInstance() = instance
    }

    /**
     * Set by the first read result after a reset; while true, reloadInstance does nothing.
     */
    private var dataKnown = false

    val data = MutableLiveData<AppSettings?>(null)

    val isAppSettingsDataKnown: Boolean get() = dataKnown
    val usageTrackingAllowed: Boolean? get() = data.value?.allowAnonymousUsageTracking

    fun reloadInstance() {
        if (!dataKnown) {
            // Acts only on the first result, so a later callback cannot replace the loaded
            // settings.
            val setData = { newValue: AppSettings? ->
                if (!dataKnown) {
                    dataKnown = true
                    data.postValue(newValue)
                }
            }

            UserMetadataService.instance.read(datumKey,
                { datum ->
                    try {
                        setData(Json.decodeFromString(AppSettings.serializer(), datum))
                    } catch (e: Exception) {
                        // A stored value that cannot be decoded is treated the same as no
                        // settings.
                        setData(null)
                    }
                },
                { setData(null) },
                {})
        }
    }

    private fun saveAppSettings(
        newAppSettings: AppSettings,
        onError: () -> Unit,
        onSuccess: () -> Unit,
    ) {
        val s = Json.encodeToString(AppSettings.serializer(), newAppSettings)
        UserMetadataService.instance.save(datumKey, s,
            {
                data.postValue(newAppSettings)
                onSuccess()
            }, onError)
    }

    fun saveUsageDataPreference(allowed: Boolean, onError: () -> Unit, onSuccess: () -> Unit) {
        // first set and forget local settings
        val appSettings = data.value ?: AppSettings()
        // When settings are already loaded, this edits the object that data holds; a new
        // AppSettings is built only when there are none.
        appSettings.allowAnonymousUsageTracking = allowed
        saveAppSettings(appSettings, onError) {
            data.postValue(appSettings)
            // Analytics and crash reporting follow the preference only after the save has
            // succeeded.
            FirebaseFunctions.instance.setAnalyticsCollectionEnabled(allowed)
            FirebaseFunctions.instance.setCrashlyticsCollectionEnabled(allowed)
            onSuccess()
        }
    }

    /**
     * Lets the next reloadInstance read from storage again.
     */
    fun clearInstance() {
        dataKnown = false
        data.postValue(null)
    }

    fun setPromptForReviewShown() {
        val settings = data.value
        // Records the time only once; an existing timestamp is never overwritten.
        if (settings?.showedPromptForReview == null) {
            val updatedSettings = data.value ?: AppSettings()
            updatedSettings.showedPromptForReview = LocalDateTime.now()

            data.postValue(updatedSettings)
            saveAppSettings(updatedSettings, {}, {})
        }
    }

    fun getPromptForReviewShown(): Boolean = data.value?.showedPromptForReview != null

    fun setFirstDeviceConnected() {
        val settings = data.value
        // As with the review prompt, only the first connection time is kept.
        if (settings?.firstDeviceConnected == null) {
            val updatedSettings = data.value ?: AppSettings()
            updatedSettings.firstDeviceConnected = LocalDateTime.now()

            data.postValue(updatedSettings)
            saveAppSettings(updatedSettings, {}, {})
        }
    }

    fun getFirstDeviceConnected(): LocalDateTime? = data.value?.firstDeviceConnected

    @Serializable
    data class AppSettings(
        var allowAnonymousUsageTracking: Boolean? = null,
        @Serializable(with = ISO8601Date::class)
        var showedPromptForReview: LocalDateTime? = null,
        @Serializable(with = ISO8601Date::class)
        var firstDeviceConnected: LocalDateTime? = null,
    )
}
