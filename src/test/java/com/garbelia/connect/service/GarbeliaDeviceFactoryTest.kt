/*
 * Checks that GarbeliaDeviceFactory.buildGarbeliaDevice picks the device class from the model
 * string: each listed model must build its family's class, and an unknown, wrongly cased or empty
 * model must give null.
 */
package com.garbelia.connect.service

import com.garbelia.connect.device.GarbeliaClearlinkDevice
import com.garbelia.connect.device.GarbeliaEvolifeDevice
import com.garbelia.connect.device.GarbeliaGBEDevice
import com.garbelia.connect.device.GarbeliaGBXDevice
import com.garbelia.connect.device.GarbeliaSRODevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GarbeliaDeviceFactoryTest {
    @Test
    fun eachFamilysModelsBuildTheirClassAndOtherModelsNone() {
        // The DSN is the same throughout, so only the model varies between cases.
        val families = mapOf(
            GarbeliaSRODevice::class.java to listOf("SRO-US-PROD", "SRO-EU-PROD", "SRO-DEV"),
            GarbeliaGBXDevice::class.java to listOf("GBX-US-PROD", "GBX-EU-PROD", "GBX-DEV"),
            GarbeliaGBEDevice::class.java to listOf("01030728-PROD", "01030728-DEV"),
            GarbeliaClearlinkDevice::class.java to listOf("01033039-PROD", "01033039-DEV"),
            GarbeliaEvolifeDevice::class.java to listOf("evolife2"),
        )
        for ((deviceClass, models) in families) {
            for (model in models) {
                // The model is the assertion message, so a failure names the model that built the
                // wrong class, or null.
                assertEquals(model, deviceClass, GarbeliaDeviceFactory.buildGarbeliaDevice("AC000W000999999", model)?.javaClass)
            }
        }
        // The match is exact: an unknown model, or a known one in other case, builds nothing.
        for (model in listOf("GBX-CN-PROD", "sro-us-prod", "")) {
            // sro-us-prod differs from SRO-US-PROD only in case.
            assertNull(model, GarbeliaDeviceFactory.buildGarbeliaDevice("AC000W000999999", model))
        }
    }
}
