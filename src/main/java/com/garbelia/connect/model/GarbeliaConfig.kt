/*
 * Wraps Firebase Remote Config to supply the review prompt text option, falling back to a local
 * default of 0 until a fetch has been activated.
 */
package com.garbelia.connect.model

import com.garbelia.connect.util.isDevBuild
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class GarbeliaConfig {
    private val remoteConfig : FirebaseRemoteConfig
        get(){
            return FirebaseRemoteConfig.getInstance()
        }

    private var isActivated = false


    private val defaultConfiguration : Map<String, Any>
        get(){
            return mapOf(ReviewPromptTextOption to 0)
        }

    fun initializeConfiguration() {
        val remoteConfigSettings =
        if (isDevBuild()){
            FirebaseRemoteConfigSettings.Builder()
        }else{
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0)
        }.build()
        // Each step starts only after the previous one succeeds; if any fails, isActivated stays
        // false and reads keep using the default.
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings).addOnSuccessListener {
            remoteConfig.setDefaultsAsync(defaultConfiguration).addOnSuccessListener {
                remoteConfig.fetchAndActivate().addOnSuccessListener {
                    isActivated = true
                }
            }
        }
    }

    fun reviewPromptTextOption(): Int {
        // Example: called before fetchAndActivate succeeds, this returns 0 from the default map;
        // afterwards it returns the remote value narrowed from Long to Int.
        return if (isActivated){
            remoteConfig.getLong(ReviewPromptTextOption).toInt()
        }else {
            defaultConfiguration[ReviewPromptTextOption] as Int
        }
    }

    companion object {
        private const val ReviewPromptTextOption = "kGarbelia_ReviewPromptTextOption"
    }
}
