/*
 * Checks how the purifier device classes turn unit properties into errors, warnings and filter
 * life. Each test signs in through CloudTestSupport and takes the two purifiers from
 * GarbeliaDataModel by DSN. It then writes property values with setValues and reads the derived
 * sets and percentages straight off the device objects. Sets are compared whole, so an extra or
 * missing error or warning fails a test. Each test signs out when it ends.
 */
package com.garbelia.connect.device

import com.garbelia.connect.CloudTestSupport
import com.garbelia.connect.CloudTestSupport.refresh
import com.garbelia.connect.CloudTestSupport.setValues
import com.garbelia.connect.CloudTestSupport.unit
import com.garbelia.connect.model.GarbeliaDataModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date
import java.util.concurrent.TimeUnit
import com.garbelia.connect.device.GarbeliaSRODevice.SmartROError as RoError
import com.garbelia.connect.device.GarbeliaSRODevice.SmartROWarning as RoWarning

/** Purifier rules read through the units of the example account, as GarbeliaDataModel holds them after sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PurifierRulesTest {
    private val clearLinkDsn = "AC000W000340004"
    private val sroDsn = "AC000W000340005"
    /**
     * Set in signIn. The !! there fails the test at once if the model holds no unit of that type
     * with this DSN.
     */
    private lateinit var clearLink: GarbeliaClearlinkDevice
    private lateinit var sro: GarbeliaSRODevice

    /**
     * Builds the mask for one bit; the tests or these together, so bit(0) or bit(2) is 5.
     */
    private fun bit(position: Int) = 1 shl position

    @Before
    fun signIn() {
        CloudTestSupport.signIn()
        clearLink = GarbeliaDataModel.instance.getClearlinkDeviceByDSN(clearLinkDsn)!!
        sro = GarbeliaDataModel.instance.getSRODeviceByDSN(sroDsn)!!
    }

    @After
    fun signOut() = CloudTestSupport.signOut()

    @Test
    fun smartRoCriticalErrorBitsGiveErrors() {
        // Seven bits give six errors here, and FaultySensorError also appears for the second,
        // disjoint group of bits. Bits and errors therefore do not pair one to one.
        setValues(sroDsn, "critical_errors" to (bit(0) or bit(1) or bit(2) or bit(8) or bit(10) or bit(16) or bit(18)))
        assertEquals(setOf(RoError.BatteryCritical, RoError.P1NoPressure, RoError.NotRunningOptimallyError,
            RoError.FaultySensorError, RoError.Filter, RoError.LeakExternal), sro.errors)
        setValues(sroDsn, "critical_errors" to (bit(4) or bit(5) or bit(6) or bit(9) or bit(17)))
        assertEquals(setOf(RoError.FaultySensorError, RoError.NoFeedFlow, RoError.EmptyTank,
            RoError.MembraneFailure, RoError.LeakInternal), sro.errors)
    }

    @Test
    fun smartRoWarningsYieldToTheMatchingCriticalErrorAndShowWifiOffline() {
        setValues(sroDsn, "non_critical_errors" to (bit(1) or bit(17)))
        // Bits 1 and 17 of non_critical_errors give the low battery and filter life low warnings.
        assertEquals(setOf(RoWarning.LowBattery, RoWarning.FilterLifeLow), sro.warnings)
        // Critical battery (bit 1) and expired filter (bit 16) hide the matching warnings.
        setValues(sroDsn, "critical_errors" to (bit(1) or bit(16)))
        assertEquals(emptySet<Enum<*>>(), sro.warnings)
        // Clearing the critical errors and setting bit 2 leaves only the Wi-Fi offline warning.
        setValues(sroDsn, "critical_errors" to 0, "non_critical_errors" to bit(2))
        assertEquals(setOf(RoWarning.WifiOffline), sro.warnings)
        // Offline units: one with a battery that connected within the last day still counts as online.
        unit(sroDsn).online = false
        setValues(sroDsn, "non_critical_errors" to 0)
        // With the unit offline and no warning bits set, Wi-Fi offline is still reported.
        assertEquals(setOf(RoWarning.WifiOffline), sro.warnings)
        unit(sroDsn).connectedAt = Date()
        setValues(sroDsn, "battery_installed" to 1)
        // A unit with a battery that connected just now counts as online, so the warning goes
        // away.
        assertEquals(emptySet<Enum<*>>(), sro.warnings)
        unit(sroDsn).connectedAt = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))
        // Only connectedAt changed and no property was written, so refresh makes the device read
        // the unit again.
        refresh()
        assertEquals(setOf(RoWarning.WifiOffline), sro.warnings)
    }

    @Test
    fun clearLinkErrorPropertiesEachGiveAnError() {
        // Each error property set to 1 adds its own error, and setting it back to 0 removes that
        // error.
        setValues(clearLinkDsn, "error_leak" to 1, "error_ro" to 1)
        assertEquals(setOf(GarbeliaClearlinkDevice.CriticalError.Leak,
            GarbeliaClearlinkDevice.CriticalError.ReplaceMembrane), clearLink.errors)
        setValues(clearLinkDsn, "error_leak" to 0, "error_ro" to 0, "error_lowbatt" to 1, "error_filter" to 1)
        assertEquals(setOf(GarbeliaClearlinkDevice.CriticalError.LowBattery,
            GarbeliaClearlinkDevice.CriticalError.ReplaceFilter), clearLink.errors)
    }

    @Test
    fun filterLifeIsTheLowerOfVolumeAndDaysLeft() {
        // Smart RO capacity: 2000 gal when cap_volume, else 1000; 730 days when cap_years, else 365.
        setValues(sroDsn, "cap_volume" to 1, "cap_years" to 0, "filter_volume_remaining" to 500, "filter_days_remaining" to 292)
        // 500 of 2000 gallons is 25 percent and 292 of 365 days is 80 percent, so the lower
        // figure, 25, is reported.
        assertEquals(25, sro.percentOfFilterLifeRemaining)
        setValues(sroDsn, "cap_volume" to 0, "cap_years" to 1, "filter_volume_remaining" to 900, "filter_days_remaining" to 73)
        // 900 of 1000 gallons is 90 percent and 73 of 730 days is 10 percent, giving 10.
        assertEquals(10, sro.percentOfFilterLifeRemaining)
        // ClearLink dip switches: cap 1 = 60000 flow / 365 days, cap 2 = 120000 / 180, other values as cap 0 (60000 / 180).
        setValues(clearLinkDsn, "cap" to 1, "fgals" to 15000, "fdays" to 292)
        // 15000 of 60000 is 25 percent against 292 of 365 days at 80 percent, so 25.
        assertEquals(25, clearLink.percentOfFilterLifeRemaining)
        setValues(clearLinkDsn, "cap" to 2, "fgals" to 90000, "fdays" to 90)
        // 90000 of 120000 is 75 percent and 90 of 180 days is 50 percent, so 50.
        assertEquals(50, clearLink.percentOfFilterLifeRemaining)
        setValues(clearLinkDsn, "cap" to 7, "fgals" to 30000, "fdays" to 45)
        // Cap 7 falls back to 60000 and 180 days: 30000 is 50 percent and 45 days is 25 percent,
        // so 25.
        assertEquals(25, clearLink.percentOfFilterLifeRemaining)
    }
}
