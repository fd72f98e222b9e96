/*
 * Chooses which onboarding slideshow to show and records in OnboardingSurveyModel which slideshows
 * the user has seen, so each device-type introduction appears once. The welcome path picks slides
 * from the device types already owned and marks them seen together with Welcome. The new-device
 * path shows only an unseen introduction for the paired device's type. Both go through
 * markSlideshowsAsShown, which needs the survey data already loaded.
 */
package com.garbelia.connect.model.onboarding_slideshow

import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase
import com.garbelia.connect.fragments.onboarding_slideshow.OnboardingSlideshowContainerFragment
import com.garbelia.connect.fragments.onboarding_slideshow.firstPurifierPairedSlideshow
import com.garbelia.connect.fragments.onboarding_slideshow.firstSoftenerPairedSlideshow
import com.garbelia.connect.fragments.onboarding_slideshow.welcomeExistingUserSlideshowWithBothDeviceTypes
import com.garbelia.connect.fragments.onboarding_slideshow.welcomeExistingUserSlideshowWithOnlyPurifiers
import com.garbelia.connect.fragments.onboarding_slideshow.welcomeExistingUserSlideshowWithOnlySofteners
import com.garbelia.connect.fragments.onboarding_slideshow.welcomeNewUserSlideshow
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.model.onboarding_survey.Slideshow
import com.garbelia.connect.service.DeviceService

fun getWelcomeSlideshowAndUpdateSeenState(): OnboardingSlideshowContainerFragment {
    val hasPurifiers = DeviceService.instance.hasPurifiers
    val hasSofteners = DeviceService.instance.hasSofteners
    // Example: owning only purifiers yields the purifier welcome and marks Welcome and
    // DrinkingWater seen. Pairing a softener later still shows the WorkingWater slides, but
    // pairing another purifier does not.
    val (fragments, slideshows) = if (hasPurifiers && hasSofteners) {
        Pair(welcomeExistingUserSlideshowWithBothDeviceTypes(), setOf(
            Slideshow.DrinkingWater, Slideshow.WorkingWater))
    } else if (hasPurifiers) {
        Pair(welcomeExistingUserSlideshowWithOnlyPurifiers(), setOf(
            Slideshow.DrinkingWater))
    } else if (hasSofteners) {
        Pair(welcomeExistingUserSlideshowWithOnlySofteners(), setOf(
            Slideshow.WorkingWater))
    } else {
        // With no devices nothing device-specific is marked, leaving both introductions for the
        // first pairing.
        Pair(welcomeNewUserSlideshow(), emptySet<Slideshow>())
    }

    markSlideshowsAsShown(setOf(Slideshow.Welcome) + slideshows)
    FirebaseFunctions.instance.logScreenEvent("FirstTimeSlideShow-Container")
    return OnboardingSlideshowContainerFragment.newInstance(fragments)
}

fun ifNewDeviceRequiresSlideMarkSeenAndGetSlideshow(
    device: GarbeliaDevice): OnboardingSlideshowContainerFragment? {
    // Returns null, showing nothing, when survey data has not loaded.
    val slideshowsSeen = OnboardingSurveyModel.instance.data.value?.slideshowsSeen ?: return null

    //if user has not seen the WorkingWater onboarding slideshow and they just joined a Softener
    return if (!slideshowsSeen.contains(Slideshow.WorkingWater) &&
        device is GarbeliaSoftenerDeviceBase) {
        // Marked seen before the fragment is shown, so these slides will not appear again.
        markSlideshowsAsShown(setOf(Slideshow.WorkingWater))

        FirebaseFunctions.instance.logScreenEvent("DeviceRegistration-OnboardingSlide")
        OnboardingSlideshowContainerFragment.newInstance(firstSoftenerPairedSlideshow())
    }
    //if user has not seen the DrinkingWater onboarding slideshow and they just joined a Purifier
    else if (!slideshowsSeen.contains(Slideshow.DrinkingWater) &&
        device is GarbeliaPurifierDeviceBase) {
        markSlideshowsAsShown(setOf(Slideshow.DrinkingWater))

        FirebaseFunctions.instance.logScreenEvent("DeviceRegistration-OnboardingSlide")
        OnboardingSlideshowContainerFragment.newInstance(firstPurifierPairedSlideshow())
    }
    else {
        null
    }
}

private fun markSlideshowsAsShown(slideshows: Set<Slideshow>) {
    val onboardingSurveyModel = OnboardingSurveyModel.instance
    val newData = onboardingSurveyModel.data.value!!.run {
        copy(slideshowsSeen = slideshowsSeen + slideshows)
    }
    // Both callbacks are empty, so the caller is not told whether the save succeeded; adding an
    // already-seen slideshow leaves the set unchanged.
    onboardingSurveyModel.saveOnboardingData(newData, {}) {}
}
