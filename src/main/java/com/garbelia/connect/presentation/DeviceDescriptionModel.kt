/*
 * Pairs a device type with the string and drawable resource IDs that a selection card shows for
 * it.
 */
package com.garbelia.connect.presentation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.garbelia.connect.model.GarbeliaDataModel

data class DeviceDescriptionModel(
        val deviceType: GarbeliaDataModel.GarbeliaDeviceType,
        @StringRes val deviceNameId: Int,
        @StringRes val deviceDescriptionId: Int,
        @DrawableRes val deviceImageId: Int
)
