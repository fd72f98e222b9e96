package com.garbelia.connect

import android.content.Context

import com.garbelia.aylasdk.AylaDSManager
import com.garbelia.aylasdk.AylaLog
import com.garbelia.aylasdk.MiteNia
import com.garbelia.aylasdk.AylaSystemSettings
import com.garbelia.connect.framework.AMAPCore
import com.garbelia.connect.framework.ViewModelProvider
import com.garbelia.connect.service.AylaDeviceService
import com.garbelia.connect.service.AylaEmailSchedulerService
import com.garbelia.connect.service.AylaUserMetadataService
import com.garbelia.connect.service.AylaUserService
import com.garbelia.connect.service.AylaWifiOnboardingService
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.service.EmailSchedulerService
import com.garbelia.connect.service.UserMetadataService
import com.garbelia.connect.service.UserService
import com.garbelia.connect.service.WiFiOnboardingService
import com.garbelia.connect.util.GarbeliaCommons

// Ayla environment this build talks to
private const val SERVICE_ENVIRONMENT = "field"

/**
 * Implements CloudProvider for the Ayla backend: builds the AMAPCore session parameters and
 * installs the Ayla service implementations.
 */
class AylaCloudProvider: CloudProviderUtil.CloudProvider {

    /**
     * Builds a new parameter set on every call; values preset by the SessionParameters constructor
     * stay unless overwritten below.
     */
    private fun getSessionParameters(context: Context): AMAPCore.SessionParameters {
        val aParameters = AMAPCore.SessionParameters(context)
        //the app id and secret we need to sign into the Ayla cloud service
        aParameters.appId = "YOUR_AYLA_APP_ID"
        aParameters.appSecret = "YOUR_AYLA_APP_SECRET"

        //the service ayla environment type for the app to use
        if (SERVICE_ENVIRONMENT == "test" || SERVICE_ENVIRONMENT == "development") {
            aParameters.serviceType = AylaSystemSettings.ServiceType.Development
        } else if (SERVICE_ENVIRONMENT == "eu") {
            // Devices located in the EU use the field service in the Europe location.
            aParameters.serviceType = AylaSystemSettings.ServiceType.Field
            aParameters.serviceLocation = AylaSystemSettings.ServiceLocation.Europe
        } else {
            aParameters.serviceType = AylaSystemSettings.ServiceType.Field
        }

        // use the app's own ViewModelProvider
        aParameters.viewModelProvider = ViewModelProvider()
        // Filled by GarbeliaConnectApplication.onCreate; it stays an empty string until then.
        aParameters.appVersion = GarbeliaConnectApplication.versionString
        aParameters.sessionName = "AMAPSession"
        //if true, the mobile SDK will search for LAN devices on local network and establish connection to it
        aParameters.enableLANMode = true

        //if true, the mobile sdk will notify the backend API service of a local login activity
        aParameters.allowLANLogin = false

        aParameters.allowDSS = false

        // List the desired subscription types.
        aParameters.dssSubscriptionTypes = arrayOf<String>(AylaDSManager.AylaDSSubscriptionType.AylaDSSubscriptionTypeDatapoint.stringValue())


        //enable this if you'd like to get logging for the session
        aParameters.loggingLevel = AylaLog.LogLevel.None
        aParameters.fileLoggingLevel = AylaLog.LogLevel.None

        // Set this property if you are going to use ayla single sign on for login
        aParameters.ssoLogin = false

        // Must set to the network name of Ayla device from which
        // we are going to perform wifi provisioning.
        //
        // Note: This regular expression is looking for any characters 0-or more time .*, giving us the option to only have the "Garbelia-" be present
        aParameters.deviceSsidRegex = "^Garbelia-.*"

        // This is needed for custom registration emails
        aParameters.registrationEmailSubject = context.getResources().getString(R.string.account_confirm_email_subject)
        aParameters.resetPasswordEmailSubject = context.getResources().getString(R.string.passwd_reset_email_subject)

        // The default language code picks the localized email templates, e.g. a code of "en" gives
        // "garbelia_confirmation_2_en" and "garbelia_passwd_reset_en".
        val garbeliaCommons = GarbeliaCommons.instance
        val defaultLanguageCode = garbeliaCommons.defaultLanguageCode
        // The email template ids end with the default language code.
        aParameters.registrationEmailTemplateId =
            "garbelia_confirmation_2_" + defaultLanguageCode

        aParameters.resetPasswordEmailTemplateId =
            "garbelia_passwd_reset_" + defaultLanguageCode

        // If specified, it'll be used on the content of the confirmation and reset emails, instead of the default ones.
        aParameters.registrationEmailBodyHTML = null
        aParameters.resetPasswordEmailBodyHTML = null

        //sets the email address of support from which the logs will be send.
        if (aParameters.logsEmailAddress == null)
            aParameters.logsEmailAddress = AMAPCore.DEFAULT_SUPPORT_EMAIL_ADDRESS

        //Sort devices, retrieved by device manager, based on the properties below
        aParameters.deviceSortingDescriptors = arrayOf("connectedAt", "dsn")


        return aParameters
    }

    override fun onPause() {
        MiteNia.sharedInstance().onPause()
    }

    override fun onResume() {
        MiteNia.sharedInstance().onResume()
    }

    /**
     * The AMAPCore session is created once per process, but the five service instances are
     * replaced on every call, even when the session already exists.
     */
    override fun initSession(context: Context) {

        //start up a new ayla mobile session if it doesn't exist
        if(AMAPCore.sharedInstance() == null) {

            AMAPCore.initialize(getSessionParameters(context), context)
        }

        UserService.instance = AylaUserService()
        DeviceService.instance = AylaDeviceService()
        WiFiOnboardingService.instance = AylaWifiOnboardingService()
        UserMetadataService.instance = AylaUserMetadataService()
        EmailSchedulerService.instance = AylaEmailSchedulerService()

    }

    /**
     * complete is called exactly once on every path, whether shutDown succeeds, fails, or there is
     * no session manager.
     */
    override fun closeSession(complete: () -> Unit) {
        if (AMAPCore.sharedInstance()?.getSessionManager() != null) {
            AMAPCore.sharedInstance()?.getSessionManager()?.shutDown({
                complete()
            }, {
                complete()
            })
        }
        else {
            complete()
        }

    }
}
