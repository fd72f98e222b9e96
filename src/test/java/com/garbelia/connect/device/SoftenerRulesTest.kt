/*
 * Checks how the three softener device classes derive salt state, errors, warnings, bypass state
 * and unit status from their unit's properties. signIn loads the example account through
 * CloudTestSupport and takes each device from GarbeliaDataModel by DSN. Most tests write
 * properties with setValues and read the results off the device objects. For commands, a test
 * calls a device method, runs the looper with idle and reads the written property on the unit.
 * Most error and warning sets are compared whole, so anything extra fails.
 */
package com.garbelia.connect.device

import com.garbelia.connect.CloudTestSupport
import com.garbelia.connect.CloudTestSupport.idle
import com.garbelia.connect.CloudTestSupport.setValues
import com.garbelia.connect.CloudTestSupport.unit
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase.SaltLevel
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.util.GarbeliaCommons.SystemUnitStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.garbelia.connect.device.GarbeliaGBEDevice.CriticalError as GbeError
import com.garbelia.connect.device.GarbeliaGBEDevice.Warning as GbeWarning
import com.garbelia.connect.device.GarbeliaGBXDevice.CriticalError as GbxError
import com.garbelia.connect.device.GarbeliaGBXDevice.Warning as GbxWarning

/** Softener rules read through the units of the example account, as GarbeliaDataModel holds them after sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SoftenerRulesTest {
    private val gbeDsn = "AC000W000340001"
    private val gbxDsn = "AC000W000340002"
    private val evolifeDsn = "AC000W000340003"
    private lateinit var gbe: GarbeliaGBEDevice
    private lateinit var gbx: GarbeliaGBXDevice
    private lateinit var evolife: GarbeliaEvolifeDevice

    private fun bit(position: Int) = 1 shl position

    @Before
    fun signIn() {
        CloudTestSupport.signIn()
        val model = GarbeliaDataModel.instance
        gbe = model.getGBEDeviceByDSN(gbeDsn)!!
        gbx = model.getGBXDeviceByDSN(gbxDsn)!!
        // This unit is fetched with the generic lookup and cast, so a unit of another class fails
        // the cast.
        evolife = model.getGarbeliaDevice(evolifeDsn) as GarbeliaEvolifeDevice
    }

    @After
    fun signOut() = CloudTestSupport.signOut()

    @Test
    fun manualSaltLevelIsCriticalBelow15AndLowFrom15To24() {
        // Each row is percent, expected critical, expected low: 14 is critical, 15 and 24 are low,
        // and 25 is neither, for both unit classes.
        for ((percent, critical, low) in listOf(
            Triple(14, true, false), Triple(15, false, true), Triple(24, false, true), Triple(25, false, false))) {
            setValues(gbeDsn, "manual_salt_level_rem_calc" to percent)
            setValues(gbxDsn, "manual_salt_level_rem_calc" to percent)
            assertEquals("HEConnect $percent%", critical, GbeError.CriticalSaltLevel in gbe.errors)
            assertEquals("HEConnect $percent%", low, GbeWarning.LowSaltLevel in gbe.warnings)
            assertEquals("SmartHE $percent%", critical, GbxError.CriticalSaltLevel in gbx.errors)
            assertEquals("SmartHE $percent%", low, GbxWarning.LowSaltLevel in gbx.warnings)
        }
        // A filter-only SmartHE (unit type 2) holds no salt.
        setValues(gbxDsn, "unit_type" to 2, "manual_salt_level_rem_calc" to 5)
        assertFalse(GbxError.CriticalSaltLevel in gbx.errors)
    }

    @Test
    fun withBrineSensorTheLowSaltBitGivesTheCriticalErrorWhileDaysRemain() {
        // With the sensor installed, 5 percent on the manual level gives no manual salt error; the
        // sensor's error and warning come instead.
        setValues(gbeDsn, "sbt_installed" to 1, "manual_salt_level_rem_calc" to 5,
            "error_flags" to 0x400, "days_salt_remaining" to 3)
        assertEquals(setOf(GbeError.CriticalSaltLevelWithInstalledSBT), gbe.errors)
        assertEquals(setOf(GbeWarning.LowSaltLevelWithInstalledSBT), gbe.warnings)
        // With the bit clear the salt is fine.
        setValues(gbeDsn, "error_flags" to 0)
        assertTrue(gbe.warnings.isEmpty())
        // The bit alone is not enough: with 0 days of salt left, no error is given.
        setValues(gbeDsn, "error_flags" to 0x400, "days_salt_remaining" to 0)
        assertTrue(gbe.errors.isEmpty())
        // Without the sensor the bit is not read.
        setValues(gbeDsn, "sbt_installed" to 0, "manual_salt_level_rem_calc" to 50, "days_salt_remaining" to 3)
        assertTrue(gbe.errors.isEmpty())
    }

    @Test
    fun recordingSaltWritesTheFillCommandAndSucceedsWhenTheUnitReportsTheLevel() {
        var outcome: String? = null
        // The callbacks only record which one ran, and idle runs the write.
        gbx.setSaltLevel(SaltLevel.ONE_HALF, { outcome = "success" }, { outcome = "failure" })
        idle()
        // Half is written as 1, and neither callback has run yet because the unit has not
        // answered.
        assertEquals(1, unit(gbxDsn).props.getValue("set_manual_salt_level_fill").value)
        assertNull(outcome)
        // The GBX's salt monitor takes the command (back to 255) but reports the level it senses, not the one recorded.
        CloudTestSupport.refresh()
        assertEquals(255, unit(gbxDsn).props.getValue("set_manual_salt_level_fill").value)
        assertNull(outcome)
        setValues(gbxDsn, "manual_salt_level_rem_calc" to 50)
        // Success comes only once the reported level reads 50, the half that was recorded.
        assertEquals("success", outcome)
    }

    @Test
    fun bypassIsTimedFrom1To254MinutesAndLockedOutAt4095WithDealerBypass() {
        // Timed bypass covers 1 to 254 minutes, so 0 and 255 are not timed.
        for ((minutes, timed) in listOf(0 to false, 1 to true, 254 to true, 255 to false)) {
            setValues(gbeDsn, "time_rem_in_position" to minutes)
            assertEquals("$minutes min", timed, gbe.isInTimedBypass)
        }
        setValues(gbeDsn, "time_rem_in_position" to 4095, "actual_state_dealer_bypass" to 1)
        // 4095 minutes with dealer bypass on is the lockout and does not count as timed bypass.
        // With dealer bypass off, it is not a lockout either.
        assertTrue(gbe.isInDealerBypassLockout())
        assertFalse(gbe.isInTimedBypass)
        setValues(gbeDsn, "actual_state_dealer_bypass" to 0)
        assertFalse(gbe.isInDealerBypassLockout())
        // Evolife reports no dealer bypass state, so it is never locked out.
        setValues(evolifeDsn, "time_rem_in_position" to 4095, "actual_state_dealer_bypass" to 1)
        assertFalse(evolife.isInDealerBypassLockout())
        // Choosing a bypass writes its mode to the unit.
        gbe.standardBypassMode = 6
        idle()
        // The mode reaches the unit only after idle runs the looper.
        assertEquals(6, unit(gbeDsn).props.getValue("set_standard_bypass").value)
    }

    @Test
    fun heConnectErrorFlagBitsGiveErrorsAndWarnings() {
        // Salt bridging 0x2, brine line blocked 0x4, no remote signal 0x40 (not shown), brine sensor check 0x80000.
        setValues(gbeDsn, "manual_salt_level_rem_calc" to 100, "error_flags" to (0x2 or 0x4 or 0x40 or 0x80000))
        assertEquals(setOf(GbeError.SaltBridging), gbe.errors)
        assertEquals(setOf(GbeWarning.BrineLineBlocked), gbe.warnings)
        // Salt bridging counts as an action error, not a critical one.
        assertFalse(gbe.hasCriticalError)
        assertTrue(gbe.hasActionError)
        // The brine sensor check counts only with a sensor installed.
        setValues(gbeDsn, "sbt_installed" to 1)
        assertTrue(GbeWarning.ErrorInInstalledSBT in gbe.warnings)
        // Motor home 0x100, low battery 0x100000, water used while away.
        setValues(gbeDsn, "sbt_installed" to 0, "error_flags" to (0x100 or 0x100000), "away_mode_water_use" to 1)
        // Motor home and water used while away are errors and make hasCriticalError true; low
        // battery is only a warning.
        assertEquals(setOf(GbeError.MotorHomeErr, GbeError.WaterUseDuringAwayMode), gbe.errors)
        assertEquals(setOf(GbeWarning.LowBattery), gbe.warnings)
        assertTrue(gbe.hasCriticalError)
    }

    @Test
    fun smartHeSystemErrorFlagsAreReadByBitPosition() {
        // Six bits give four errors and no warning, so the other two bits add nothing beyond these
        // four.
        setValues(gbxDsn, "system_error_flags" to (bit(0) or bit(2) or bit(5) or bit(11) or bit(12) or bit(13)))
        assertEquals(setOf(GbxError.MotorHomeErr, GbxError.PosSensorErr, GbxError.AuxiliaryLeak,
            GbxError.WaterUseDuringAwayMode), gbx.errors)
        assertTrue(gbx.warnings.isEmpty())
        assertTrue(gbx.hasCriticalError)
        // Bits 14, 16, 18, 25 and 28 give five warnings and no error, so hasCriticalError is
        // false.
        setValues(gbxDsn, "system_error_flags" to (bit(14) or bit(16) or bit(18) or bit(25) or bit(28)))
        assertEquals(setOf(GbxWarning.SaltBridging, GbxWarning.AquaSaltErr, GbxWarning.AquaSenseProbeTank,
            GbxWarning.ReplaceBatteryAlarm, GbxWarning.InternalLeakAlarm), gbx.warnings)
        assertTrue(gbx.errors.isEmpty())
        assertFalse(gbx.hasCriticalError)
    }

    @Test
    fun evolifeErrorFlagIsAValueNotABitField() {
        // 3 is 1 or 2 in bits, yet it gives only the motor position error and not the init error,
        // while 2 gives none. The flag is compared as a whole number.
        for ((flag, expected) in listOf(
            1 to setOf(GarbeliaEvolifeDevice.Error.InitError),
            3 to setOf(GarbeliaEvolifeDevice.Error.MotorPositionError),
            2 to emptySet())) {
            setValues(evolifeDsn, "error_flag" to flag)
            assertEquals("error_flag $flag", expected, evolife.errors)
            // hasCriticalError is true exactly when the error set is not empty.
            assertEquals("error_flag $flag", expected.isNotEmpty(), evolife.hasCriticalError)
        }
    }

    @Test
    fun unitStatusMapsSingleAndTwinTankCodes() {
        // On this unit, status 4 is bypass and 5 is error.
        setValues(gbeDsn, "unit_status" to 4)
        assertEquals(SystemUnitStatus.Bypass, gbe.unitStatus)
        setValues(gbeDsn, "unit_status" to 5)
        assertEquals(SystemUnitStatus.Error, gbe.unitStatus)
        // SmartHE single tank: standby (4) shows as bypass, 5 is the error status, pre-rinse is not regenerating.
        setValues(gbxDsn, "unit_status_1" to 4)
        assertEquals(SystemUnitStatus.Bypass, gbx.unitStatus)
        setValues(gbxDsn, "unit_status_1" to 5)
        assertEquals(SystemUnitStatus.Error, gbx.unitStatus)
        setValues(gbxDsn, "unit_status_1" to 2)
        assertEquals(SystemUnitStatus.PreRinse, gbx.unitStatus)
        assertFalse(gbx.isRegenerating)
        // Twin valve (type 3): bypass on either tank wins over an error; pre-rinse on either tank is regenerating.
        setValues(gbxDsn, "valve_type" to 3, "unit_status_1" to 5, "unit_status_2" to 6)
        assertEquals(SystemUnitStatus.Bypass, gbx.unitStatus)
        // With tank 2 at 1, the error on tank 1 shows.
        setValues(gbxDsn, "unit_status_2" to 1)
        assertEquals(SystemUnitStatus.Error, gbx.unitStatus)
        // Tank 1 at 1 and tank 2 at 2 give Service, and the pre-rinse on tank 2 makes the unit
        // count as regenerating.
        setValues(gbxDsn, "unit_status_1" to 1, "unit_status_2" to 2)
        assertEquals(SystemUnitStatus.Service, gbx.unitStatus)
        assertTrue(gbx.isRegenerating)
    }
}
