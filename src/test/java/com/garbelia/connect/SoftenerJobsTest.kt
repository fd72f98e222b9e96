/*
 * Drives the softener screens of a signed-in account under Robolectric, tapping through Host. It
 * checks both what the screen shows and which property values and triggers reach the account's
 * units in CloudState. Every test starts at the dashboard after sign-in and opens a unit either by
 * tapping its name or through Host.unitMenu. A command is checked right after its tap by reading
 * the written property; the unit's answer is checked after nextPoll moves time on. The helpers
 * read units by DSN, turn trigger lists and notification apps into plain maps and lists, and read
 * chart labels and list rows off the views.
 */
package com.garbelia.connect

import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.util.widget.SemiCircularProgressBar
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The softener jobs (GBE, GBX, Evolife of the example data), from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class SoftenerJobsTest {
    /**
     * DSNs of the three softeners in the signed-in account; the tests reach each unit's properties
     * through these.
     */
    private val gbe = "AC000W000340001"
    private val gbx = "AC000W000340002"
    private val evolife = "AC000W000340003"

    @Before
    fun start() {
        Host.boot()
        Host.launch()
        // Every test begins signed in to the account that holds these three units, starting at its
        // dashboard.
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
    }

    @After
    fun stop() = Host.stopAll()

    /**
     * first throws if the account holds no unit with this DSN, so a removed unit fails here
     * instead of giving null.
     */
    private fun unit(dsn: String) = CloudState.get().account("jordan.reyes@example.com").devices.first { it.dsn == dsn }

    /**
     * getValue throws NoSuchElementException for a property the unit does not have.
     */
    private fun prop(dsn: String, name: String) = unit(dsn).props.getValue(name)

    /** The unit answers a command at the app's next poll. */
    private fun nextPoll() = Host.settle(Duration.ofSeconds(15))

    /** Taps a row of the unit tab's action list, scrolled into view. */
    private fun tapAction(name: String) {
        val list = Host.find("lvDeviceActions") as ListView
        // A row is matched by equality between its adapter item and the label, so the adapter must
        // hold strings. first throws if no row matches.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        list.setSelection(position)
        // The settle lets the list lay out after setSelection, so that the row's view exists.
        Host.settle()
        // getChildAt counts only the views on screen, so the adapter position is shifted by
        // firstVisiblePosition to reach the row's view.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.adapter.getItemId(position))
        Host.settle()
    }

    /**
     * Every child of the label group is cast to TextView, and the texts come back in child order.
     */
    private fun labels(id: String) = (Host.find(id) as ViewGroup).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }

    /**
     * Each text is searched for anywhere in the screen's text, and the text itself serves as the
     * failure message.
     */
    private fun shows(vararg texts: String) = texts.forEach { assertTrue(it, Host.screenText().contains(it)) }

    /** The kinds of apps on each of the unit's device notifications, as the stand-in cloud holds them. */
    private fun notificationApps(dsn: String): List<List<String>> =
        unit(dsn).notifications.map { n ->
            var apps = listOf<String>()
            // fetchApps answers through a callback, so the types are stored in a local and the
            // settle lets the callback run before they are read.
            n.fetchApps({ found -> apps = found.map { it.notificationType.stringValue() } }, null)
            Host.settle()
            // Sorting and then reversing gives a fixed descending order, so sms comes before
            // push_fcm whatever order the apps arrive in.
            apps.sorted().reversed()
        }

    /**
     * associate keeps the last trigger for a repeated nickname. The tests compare the whole map,
     * so an extra trigger fails them.
     */
    private fun triggers(dsn: String, name: String) = prop(dsn, name).triggers.associate { it.propertyNickname to it.active }

    @Test
    fun flowNowShowsFlowTreatedWaterAndSaltOfEachUnit() {
        // Each row is a list of mixed types destructured into four parts. That is why the name
        // needs a cast and why the salt percentage stays an Int, to match progress.
        for ((name, flow, treated, salt) in listOf(
            listOf("Basement Softener", "1.8", "86", 22), listOf("Garage Softener", "0.0", "112", 68),
            listOf("Utility Room Evolife", "1.2", "74", 54))) {
            Host.click(name as String)
            assertEquals(flow, Host.text("tvFlowNowGpmVal"))
            assertEquals(treated, Host.text("tvFlowNowGalsTreatedVal"))
            assertEquals(salt, (Host.find("saltProgress") as SemiCircularProgressBar).progress)
            // Going back to the dashboard lets the next unit be tapped by its name.
            Host.act("back")
        }
    }

    @Test
    fun refreshAsksTheUnitForAWifiReport() {
        Host.click("Basement Softener")
        // The property is reset to 0 first, so the 1 read afterwards can only come from the
        // refresh.
        CloudTestSupport.setValues(gbe, "wifi_report" to 0)
        Host.click("refresh_button")
        shows(Host.string(R.string.please_wait))
        assertEquals(1, prop(gbe, "wifi_report").value)
    }

    @Test
    fun awayModeOnWritesItsPropertyAndAlertAndOffClearsTheFlowAlert() {
        Host.unitMenu("Garage Softener", "set_away_mode")
        Host.click("swWaterUsageAwayMonitor")
        // Turning the switch on writes 1 at once and creates both away-mode water-use triggers.
        assertEquals(1, prop(gbx, "set_away_mode").value)
        assertEquals(mapOf("AwayModeWaterUseAlertAndroidPush" to true, "AwayModeWaterUseAlertSms" to true), triggers(gbx, "away_mode_water_use"))
        // Waiting one poll interval lets the unit's answer arrive before the switch is turned back
        // off.
        Host.settle(Duration.ofSeconds(15))
        Host.click("swWaterUsageAwayMonitor")
        assertEquals(0, prop(gbx, "set_away_mode").value)
        // Turning the switch off writes 0 and also writes 1 to clear_water_flow_alert.
        assertEquals(1, prop(gbx, "clear_water_flow_alert").value)
    }

    @Test
    fun hourAndWeekPagesChartTheUsageProperties() {
        Host.click("Utility Room Evolife")
        Host.click(Host.string(R.string.hour_flow_page))
        assertEquals(listOf("14", "11", "7", "4"), labels("rlGalHourLabels"))
        Host.click(Host.string(R.string.week_flow_page))
        assertEquals("110", labels("rlGalDayLabels").first())
        Host.act("back")
        Host.unitMenu("Garage Softener", "water_flow")
        // These seven labels fit an even step of 140 / 6, about 23.33, rounded: 116.67 gives 117
        // and 46.67 gives 47.
        assertEquals(listOf("140", "117", "93", "70", "47", "23", "0"), labels("rlGalDayLabels"))
    }

    @Test
    fun recordedSaltIsWrittenAndTheSaltTabShowsTheReadBack() {
        Host.unitMenu("Basement Softener", "add_salt")
        shows(Host.string(R.string.salt_low_text))
        Host.click("llRecordAddSalt")
        Host.click("btnAddThreeQuarters")
        Host.click("btnRecordFinish")
        Host.click(Host.string(android.R.string.ok))
        // Confirming three quarters with OK writes 2 to set_manual_salt_level_fill.
        assertEquals(2, prop(gbe, "set_manual_salt_level_fill").value)
        nextPoll()
        // After the next poll the unit reports 75, and the salt tab switches from the low text to
        // the OK text.
        assertEquals(75, prop(gbe, "manual_salt_level_rem_calc").value)
        shows(Host.string(R.string.salt_ok_text))
        assertTrue(Host.find("llRecordAddSalt").isShown)
    }

    @Test
    fun gbxChecksItsSaltLevelAndShowsTheNewReading() {
        // Starting at 20 percent puts the salt tab on its low-salt text.
        CloudTestSupport.setValues(gbx, "manual_salt_level_rem_calc" to 20)
        Host.unitMenu("Garage Softener", "add_salt")
        shows(Host.string(R.string.salt_low_text))
        Host.click("btnCheckSaltLevel")
        Host.click(Host.string(R.string.slm_confirm_action))
        // Confirming the check writes 3 to set_manual_salt_level_fill, and the button text shows
        // the waiting message until the unit answers.
        assertEquals(3, prop(gbx, "set_manual_salt_level_fill").value)
        assertEquals(Host.string(R.string.slm_waiting), Host.text("tvCheckSaltLevel"))
        nextPoll()
        // The level is still 20 after the poll, so the tab stays low and the button goes back to
        // its prompt.
        shows(Host.string(R.string.salt_low_text))
        assertEquals(Host.string(R.string.slm_prompt), Host.text("tvCheckSaltLevel"))
    }

    @Test
    fun timedBypassStartsAndCancels() {
        Host.unitMenu("Basement Softener", "set_bypass")
        Host.slide("sbBypassTime", 0.5f)
        // Sliding halfway writes 3 to set_standard_bypass and shows the waiting screen.
        assertEquals(3, prop(gbe, "set_standard_bypass").value)
        shows(Host.string(R.string.bypass_request_wait_title))
        nextPoll()
        // After the poll, the unit's remaining bypass time of 90 replaces the off header.
        assertEquals("90", Host.text("tvBypassOff"))
        Host.click("btnCancelByPass")
        // Cancelling writes 0. Once the unit answers, the off header returns and the flow tab is
        // shown.
        assertEquals(0, prop(gbe, "set_standard_bypass").value)
        nextPoll()
        assertEquals(Host.string(R.string.bypass_off_header), Host.text("tvBypassOff"))
        assertTrue(Host.find("flowTab").isShown)
    }

    @Test
    fun permanentBypassIsCancelledFromTheFlowTab() {
        Host.click("Garage Softener")
        Host.click("bypassTab")
        Host.click("swPermByPass")
        // The permanent bypass switch writes 6. After the poll, the screen warns that the water is
        // not treated.
        assertEquals(6, prop(gbx, "set_standard_bypass").value)
        nextPoll()
        shows(Host.string(R.string.garbelia_water_not_treated))
        Host.click("flowTab")
        Host.click("tvBypassCancelButton")
        assertEquals(0, prop(gbx, "set_standard_bypass").value)
        nextPoll()
        assertTrue(Host.find("tvFlowNowGpmVal").isShown)
    }

    @Test
    fun bypassCancelDuringADealerLockoutWarnsAndSendsNothing() {
        // These values are set straight on the unit's properties, so nextPoll is needed for the
        // app to read them before the unit is opened.
        listOf("unit_status_1" to 6, "time_rem_in_position" to 4095, "actual_state_dealer_bypass" to 1)
            .forEach { (name, value) -> prop(gbx, name).value = value }
        nextPoll()
        Host.click("Garage Softener")
        Host.click("flowTab")
        Host.click("tvBypassCancelButton")
        Host.find(Host.string(R.string.dealer_bypass_mode_popup_title))
        // The cancel shows the dealer lockout dialog and leaves set_standard_bypass at 255, so
        // nothing was written.
        assertEquals(255, prop(gbx, "set_standard_bypass").value)
    }

    @Test
    fun remoteRegenerationTonightCancelAndNowGoThroughTheConfirmDialog() {
        Host.unitMenu("Basement Softener", "force_regenerate")
        Host.click("btnRegenOvernight")
        // Cancelling the confirm dialog writes nothing, so regen stays 255.
        Host.click(Host.string(android.R.string.cancel))
        assertEquals(255, prop(gbe, "regen").value)
        Host.click("btnRegenOvernight")
        Host.click(Host.string(android.R.string.ok))
        // After the confirm dialog's OK, overnight regeneration writes 2, cancelling it writes 0,
        // and regenerating now writes 1.
        assertEquals(2, prop(gbe, "regen").value)
        nextPoll()
        shows(Host.string(R.string.remote_regen_scheduled_title))
        Host.click("btnCancelRegen")
        assertEquals(0, prop(gbe, "regen").value)
        nextPoll()
        Host.click("btnRegenImmediately")
        Host.click(Host.string(android.R.string.ok))
        assertEquals(1, prop(gbe, "regen").value)
        nextPoll()
        shows(Host.string(R.string.remote_regen_regenerating_title))
    }

    @Test
    fun gbeAlertSwitchesCreateAndChangeTriggersAndNotificationApps() {
        Host.unitMenu("Basement Softener", "alert_subscriptions")
        Host.click("swLowSaltNotifications")
        // One switch sets push and SMS triggers on two properties: the manual salt level and the
        // brine sensor's low-salt property.
        assertEquals(mapOf("LowSaltAlertAndroidPush" to true, "LowSaltAlertSms" to true), triggers(gbe, "manual_salt_level_rem_calc"))
        assertEquals(mapOf("SBTLowSaltAlertAndroidPush" to true, "SBTLowSaltAlertSms" to true), triggers(gbe, "sbt_salt_level_low"))
        Host.click("ivLowSaltSmsChecked")
        // Unticking SMS makes only the SMS trigger inactive; the push trigger stays active.
        assertEquals(mapOf("LowSaltAlertAndroidPush" to true, "LowSaltAlertSms" to false), triggers(gbe, "manual_salt_level_rem_calc"))
        Host.click("swConnectNotifications")
        // The unit holds two device notifications. Turning the switch on gives each of them both
        // apps, and turning it off removes them again.
        assertEquals(listOf(listOf("sms", "push_fcm"), listOf("sms", "push_fcm")), notificationApps(gbe))
        Host.click("swConnectNotifications")
        assertEquals(listOf(emptyList<String>(), emptyList()), notificationApps(gbe))
    }

    @Test
    fun gbxLeakAlertSwitchCreatesItsTriggers() {
        Host.unitMenu("Garage Softener", "alert_subscriptions")
        Host.click("swLeakDetected")
        // The leak switch creates push and SMS triggers on auxiliary_leak, and the SMS tick is
        // shown.
        assertEquals(mapOf("AuxiliaryLeakAlertAndroidPush" to true, "AuxiliaryLeakAlertSms" to true), triggers(gbx, "auxiliary_leak"))
        assertTrue(Host.find("ivLeakDetectedSmsChecked").isShown)
    }

    @Test
    fun renameRefusesABlankNameAndShowsTheNewNameOnTheDashboard() {
        Host.unitMenu("Utility Room Evolife", "edit_unit_name")
        Host.type("etEditUnitName", "   ")
        Host.click("btnSave")
        // A name of only spaces is not saved, and the unit keeps its old name.
        assertEquals("Utility Room Evolife", unit(evolife).productName)
        Host.type("etEditUnitName", " Laundry Evolife ")
        // The name is taken while the app is in the background.
        Host.find("btnSave").performClick()
        Host.toBackground()
        Host.settle()
        Host.toForeground()
        // Back in the foreground, the dashboard shows the new name and no longer shows the old
        // one.
        shows("Laundry Evolife")
        assertFalse(Host.screenText().contains("Utility Room Evolife"))
    }

    @Test
    fun unitInfoShowsEachUnitsVersionsAndSerial() {
        for ((name, expected) in listOf("Basement Softener" to listOf("3.12", "GBE-2201-004512", gbe),
                "Garage Softener" to listOf("1.6", "2.4.1", gbx), "Utility Room Evolife" to listOf("1.3.0", evolife))) {
            Host.unitMenu(name, "unit_info")
            // Each unit's info screen must show all of its listed version strings and its DSN. The
            // units list different numbers of versions.
            shows(*expected.toTypedArray())
            // Every unit reports the same Wi-Fi signal value.
            assertEquals("-58", Host.text("tvWifiSignalValue"))
            Host.act("back")
        }
    }

    @Test
    fun unitTabOpensTheProductManualLink() {
        Host.click("Utility Room Evolife")
        Host.click("unitTab")
        // The unit tab shows the DSN as the serial number.
        assertEquals(evolife, Host.text("tvSerialNumber"))
        tapAction(Host.string(R.string.device_product_manuals_action))
        // Tapping the manuals row sends an intent out of the app, and the last intent sent must
        // carry the manual link as its data.
        assertEquals(Host.string(R.string.help_online_manual_url_na), Host.outside.last().data.toString())
    }

    @Test
    fun unregisterFromTheUnitTabTakesTheUnitOffTheDashboard() {
        Host.click("Garage Softener")
        Host.click("unitTab")
        tapAction(Host.string(R.string.device_unregister_unit_action))
        Host.click(Host.string(android.R.string.ok))
        // Once OK confirms, the unit leaves both the dashboard and the account's device list.
        assertFalse(Host.screenText().contains("Garage Softener"))
        assertTrue(CloudState.get().account("jordan.reyes@example.com").devices.none { it.dsn == gbx })
    }
}
