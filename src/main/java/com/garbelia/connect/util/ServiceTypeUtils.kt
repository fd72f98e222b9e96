package com.garbelia.connect.util

import com.garbelia.connect.model.fakes.FakeAylaSetup

/**
 * True only in test mode when the fake setup does not require the system picker.
 */
fun inTestModeOverridesAndroidRequiresGarbeliaDeviceToBeChosenFromSystemPicker() =
    inTestMode() && !FakeAylaSetup.androidRequiresGarbeliaDeviceToBeChosenFromSystemPicker

/**
 * In test mode, TestOverrides.actAsEu can force EU behaviour.
 */
fun builtForEuropeanUnion() = "field" == "eu" ||
    (inTestMode() && TestOverrides.actAsEu)

/**
 * Whether to include the address in the user profile.
 * The address is not included in builds for the European Union.
 */
fun includeAddressInUserProfile() = builtForEuropeanUnion().not()
fun inTestMode(): Boolean = "field" == "test"
fun isDevBuild() = "field" == "development"
