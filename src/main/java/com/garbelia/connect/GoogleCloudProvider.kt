/*
 * Google-backed provider. initSession installs Google implementations of the five service
 * singletons, gives GoogleApiHelper the context and subscribes GoogleDeviceManager to user session
 * events. Closing the session clears that manager's listeners, and pause and resume do nothing.
 */
package com.garbelia.connect

import android.content.Context

import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.EmailSchedulerService
import com.garbelia.connect.service.GoogleApiHelper
import com.garbelia.connect.service.GoogleDeviceManager
import com.garbelia.connect.service.GoogleDeviceService
import com.garbelia.connect.service.GoogleEmailSchedulerService
import com.garbelia.connect.service.GoogleUserMetadataService
import com.garbelia.connect.service.GoogleUserService
import com.garbelia.connect.service.GoogleWifiOnboardingService
import com.garbelia.connect.service.UserMetadataService
import com.garbelia.connect.service.UserService
import com.garbelia.connect.service.WiFiOnboardingService

class GoogleCloudProvider: CloudProviderUtil.CloudProvider {
    /**
     * Empty, so CloudProviderUtil.onPause only pauses the data model and polling for this backend.
     */
    override fun onPause() {

    }

    override fun onResume() {

    }

    override fun initSession(applicationContext: Context) {
        UserService.instance = GoogleUserService()
        DeviceService.instance = GoogleDeviceService()
        WiFiOnboardingService.instance = GoogleWifiOnboardingService()
        UserMetadataService.instance = GoogleUserMetadataService()
        EmailSchedulerService.instance = GoogleEmailSchedulerService()
        GoogleApiHelper.instance.setContext(applicationContext)
        // Registers on the GoogleUserService assigned above, so it must come after that
        // assignment.
        UserService.instance.addUserSessionListener(GoogleDeviceManager.instance)
    }

    /**
     * complete runs synchronously, so CloudProviderUtil builds the next provider within this same
     * call.
     */
    override fun closeSession(complete: () -> Unit) {
        GoogleDeviceManager.instance.clearGoogleDeviceManagerListeners()
        complete()
    }
}
