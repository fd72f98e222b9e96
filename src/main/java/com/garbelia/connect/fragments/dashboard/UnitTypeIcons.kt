/*
 * Maps a device to the dashboard drawable for its type, reading the unit_type property only for
 * Smart HE units; any device type or unit_type value not listed here yields 0.
 */
package com.garbelia.connect.fragments.dashboard

import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel.GarbeliaDeviceType.*

fun getDeviceTypeIconResource(device: GarbeliaDevice): Int {
    return when(device.deviceType) {
        HEConnect, Evolife, Avenew -> R.drawable.dashboard_softener
        SmartHE -> {
            // Smart HE units tell which kind of hardware they are through "unit_type"
            when (device.getIntProperty("unit_type")) {
                // unit_type values 1 and 3 share the softener icon.
                1 -> R.drawable.dashboard_softener

                2 -> R.drawable.dashboard_gbx_whole_house_filter

                3 -> R.drawable.dashboard_softener

                else -> 0
            }
        }

        ClearLink, Aquasential -> R.drawable.dashboard_purifier

        else -> 0
    }
}
