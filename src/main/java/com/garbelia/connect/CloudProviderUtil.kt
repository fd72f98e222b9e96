/*
 * Chooses whether Ayla or Google backs the app's service singletons, starts that backend's session
 * and passes lifecycle events to it. initProvider settles newProviderEnum, then
 * startUpProviderSession compares it with currentProviderEnum and, on a change, closes the running
 * provider before makeNewProvider swaps in the new one. makeNewProvider also saves the chosen name
 * to shared preferences.
 */
package com.garbelia.connect

import android.content.Context

import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.UserService
import com.garbelia.connect.util.SharedPreferencesUtil
import com.garbelia.connect.util.isDevBuild
import com.garbelia.connect.util.inTestMode

open class CloudProviderUtil {

    companion object {

        // key that enables the backend toggle; empty in this build
        private const val SHOW_TOGGLES_KEY = ""

        @JvmField
        var instance = CloudProviderUtil()

        @JvmStatic
        fun getInstance() = instance

        private val defaultCloudProviderEnum: CloudProviderEnum
            get() = CloudProviderEnum.AYLA

        /**
         * True only in a dev build or in test mode, and even then only while SHOW_TOGGLES_KEY is
         * non-empty.
         */
        @JvmStatic
        val shouldShowToggle: Boolean
            get() = (isDevBuild() || inTestMode()) && SHOW_TOGGLES_KEY.length > 0

        /**
         * Order matters: listeners are cleared on the old service instances before initSession
         * replaces them, then GarbeliaDataModel is registered on the new ones.
         */
        private fun makeNewProvider(cloudProvider: CloudProviderUtil, context: Context) {
            var provider: CloudProvider? = null
            // startUpProviderSession never calls this with NONE, so one of the two branches sets
            // provider.
            when (cloudProvider.newProviderEnum) {
                CloudProviderEnum.AYLA -> {
                    provider = AylaCloudProvider()
                }
                CloudProviderEnum.GOOGLE -> {
                    provider = GoogleCloudProvider()
                }
                else -> {

                }
            }

            UserService.instance.clearListeners()
            DeviceService.instance.clearDeviceListListeners()

            provider!!.initSession(context)

            UserService.instance.addUserSessionListener(GarbeliaDataModel.instance)
            DeviceService.instance.addDeviceListListener(GarbeliaDataModel.instance)
            // The new UserService needs the context again, because
            // GarbeliaConnectApplication.onCreate set it only on the instance that existed at that
            // time.
            UserService.instance.setContext(context)

            cloudProvider.currentProvider = provider
            // currentProviderEnum changes only here, after the new session is up, so
            // hasYetToInitialize stays true until the first switch finishes.
            cloudProvider.currentProviderEnum = cloudProvider.newProviderEnum

            SharedPreferencesUtil(context).cloudProviderName = cloudProvider.currentProviderEnum.name
        }
    }

    var currentProviderEnum = CloudProviderEnum.NONE

    var newProviderEnum = CloudProviderEnum.NONE

    var currentProvider: CloudProvider? = null

    val isGoogleBackend: Boolean
        get() = currentProviderEnum == CloudProviderEnum.GOOGLE

    val hasYetToInitialize: Boolean
        @JvmName("hasYetToInitialize") get() = currentProviderEnum == CloudProviderEnum.NONE

    /**
     * closeSession must call complete, whether it succeeds or fails, because the next provider is
     * built only inside that callback.
     */
    interface CloudProvider {
        fun initSession(context: Context)
        fun closeSession(complete: () -> Unit)
        fun onResume()
        fun onPause()
    }

    fun initProvider(applicationContext: Context) {
        if (shouldShowToggle) {
            val cloudProviderName = SharedPreferencesUtil(applicationContext).cloudProviderName
            // A blank or missing saved name falls back to AYLA. A saved "NONE" leaves nothing to
            // start. A name that matches no constant makes valueOf throw.
            newProviderEnum = if (cloudProviderName.isNullOrBlank()) {
                defaultCloudProviderEnum
            } else {
                CloudProviderEnum.valueOf(cloudProviderName)
            }
        } else {
            newProviderEnum = defaultCloudProviderEnum
        }

        startUpProviderSession(applicationContext)
    }

    open fun startUpProviderSession(applicationContext: Context) {
        // Acts only when the backend actually changes to a real one. For example, AYLA to GOOGLE
        // closes Ayla and then builds Google, while AYLA to AYLA does nothing.
        if (currentProviderEnum != newProviderEnum && newProviderEnum != CloudProviderEnum.NONE ) {
            if (this.currentProvider != null) {
                this.currentProvider!!.closeSession {
                    makeNewProvider(this@CloudProviderUtil, applicationContext)
                }
            }
            else {
                makeNewProvider(this, applicationContext)
            }
        }
    }

    /**
     * On resume the provider comes up before polling starts. On pause, polling stops before the
     * provider pauses, which is the reverse order.
     */
    fun onResume() {
        GarbeliaDataModel.instance.onResume()
        this.currentProvider?.onResume()
        DeviceService.instance.startPolling()
    }

    fun onPause() {
        GarbeliaDataModel.instance.onPause()
        DeviceService.instance.stopPolling()
        this.currentProvider?.onPause()
    }


}
