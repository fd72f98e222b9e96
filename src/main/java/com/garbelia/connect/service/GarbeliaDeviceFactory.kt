/*
 * Maps a device model string to its device class and builds an instance around the given DSN.
 * Several model strings, such as the US, EU and DEV variants, share one class, so the constants
 * only select the type and the DSN passes through unchanged. An unknown model yields null, so
 * callers must handle unsupported devices.
 */
package com.garbelia.connect.service

import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.device.GarbeliaEvolifeDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSRODevice

object GarbeliaDeviceFactory {

    const val DEVICE_PROD_GARBELIA_SRO_US = "SRO-US-PROD"
    const val DEVICE_PROD_GARBELIA_SRO_EU = "SRO-EU-PROD"
    const val DEVICE_DEV_GARBELIA_SRO = "SRO-DEV"
    const val DEVICE_PROD_GARBELIA_GBX_US = "GBX-US-PROD"
    const val DEVICE_PROD_GARBELIA_GBX_EU = "GBX-EU-PROD"
    const val DEVICE_DEV_GARBELIA_GBX = "GBX-DEV"
    /**
     * Evolife has a single model string, with no region or environment suffix.
     */
    const val DEVICE_GARBELIA_EVOLIFE = "evolife2"
    /**
     * Softener and purifier models are numeric codes with a -PROD or -DEV suffix, and both
     * suffixes map to the same class.
     */
    const val DEVICE_PROD_GARBELIA_WATER_SOFTENER = "01030728-PROD"
    const val DEVICE_DEV_GARBELIA_WATER_SOFTENER = "01030728-DEV"
    const val DEVICE_PROD_GARBELIA_WATER_PURIFIER = "01033039-PROD"
    const val DEVICE_DEV_GARBELIA_WATER_PURIFIER = "01033039-DEV"

    /**
     * Matching uses exact, case-sensitive String equality, so "sro-us-prod" or "SRO-US" falls
     * through to null.
     */
    fun buildGarbeliaDevice(dsn: String, model: String) : GarbeliaDevice? {
       return when (model) {
            DEVICE_PROD_GARBELIA_SRO_US -> GarbeliaSRODevice(dsn)
            DEVICE_DEV_GARBELIA_SRO -> GarbeliaSRODevice(dsn)
            DEVICE_PROD_GARBELIA_SRO_EU -> GarbeliaSRODevice(dsn)
            DEVICE_PROD_GARBELIA_GBX_US -> GarbeliaGBXDevice(dsn)
            DEVICE_PROD_GARBELIA_GBX_EU -> GarbeliaGBXDevice(dsn)
            DEVICE_DEV_GARBELIA_GBX -> GarbeliaGBXDevice(dsn)
            DEVICE_PROD_GARBELIA_WATER_SOFTENER -> GarbeliaGBEDevice(dsn)
            DEVICE_PROD_GARBELIA_WATER_PURIFIER-> GarbeliaClearlinkDevice(dsn)
            DEVICE_DEV_GARBELIA_WATER_SOFTENER -> GarbeliaGBEDevice(dsn)
            DEVICE_DEV_GARBELIA_WATER_PURIFIER -> GarbeliaClearlinkDevice(dsn)
            DEVICE_GARBELIA_EVOLIFE -> GarbeliaEvolifeDevice(dsn)
            else -> null
        }
    }
}
