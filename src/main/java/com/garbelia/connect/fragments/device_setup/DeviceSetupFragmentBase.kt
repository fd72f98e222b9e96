/*
 * Gives the device setup screens shared exits and analytics. Aborting logs an abort event tagged
 * with the page and returns home. Completing logs success and returns home. When a newly
 * registered device exists, it may then push an onboarding slideshow, schedules goal emails for
 * that device and sets the first-device flag. Event logging is skipped when the fragment has no
 * context.
 */
package com.garbelia.connect.fragments.device_setup

import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.fragments.MainActivityDelegateFragment
import com.garbelia.connect.model.AppSettingsModel
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.model.goals.scheduleSetGoalEmailsForDevicesIfNecessary
import com.garbelia.connect.model.onboarding_slideshow.ifNewDeviceRequiresSlideMarkSeenAndGetSlideshow

abstract class DeviceSetupFragmentBase : MainActivityDelegateFragment()
{
    fun abortAndReturnToDashboard(page: FirebaseConstants.DeviceSetupEventPageNames)
    {
        logFirebaseEvent("DeviceRegistration_Abort", page)
        gotoGarbeliaHomeScreen()
    }

    fun acknowledgeCompleteAndReturnToDashboard()
    {
        logFirebaseEvent("DeviceRegistration_Success", null)
        // Read from the activity-scoped setup model, before the home navigation call.
        val garbeliaDeviceJustRegistered = activityViewModels<DeviceSetupViewModel>().value.newRegisteredDevice()
        gotoGarbeliaHomeScreen()

        // With no newly registered device, only the success log and the return home happen.
        garbeliaDeviceJustRegistered ?: return

        // Gets a slideshow only when the new device needs one; that helper also marks the slide as
        // seen, and the result is pushed after going home.
        ifNewDeviceRequiresSlideMarkSeenAndGetSlideshow(garbeliaDeviceJustRegistered)?.let {
            pushFragment(it)
        }

        scheduleSetGoalEmailsForDevicesIfNecessary(listOf(garbeliaDeviceJustRegistered))

        // The first-device flag is set only when the data model lists at least one device.
        if (GarbeliaDataModel.instance.garbeliaDevices.isNotEmpty())
        {
            AppSettingsModel.instance.setFirstDeviceConnected()
        }
    }

    protected fun logFirebaseEvent(baseEvent: String, page: FirebaseConstants.DeviceSetupEventPageNames?)
    {
        // Logging is skipped when the fragment is not attached and has no context.
        this.context ?: return

        FirebaseFunctions.instance.logEvent(
            if (page != null) "${baseEvent}_$page" else baseEvent,
            null
        )
    }

    protected fun logError(page: FirebaseConstants.DeviceSetupEventPageNames)
    {
        logFirebaseEvent("DeviceRegistration_Error", page)
    }
}
