/*
 * Drives the unit-setup screens under Robolectric through the Host helpers, then checks the result
 * in the account data that CloudState holds. Each test boots and launches the app first and stops
 * it afterwards. When a test needs only one unit, or none, to be found, it changes the setup-mode
 * unit list in CloudState before sign-in. The private helpers chain the common screen steps:
 * searchFor walks from the checklist to the network search, join picks a network and submits its
 * password, and dashboardShows confirms the flow ended on the dashboard. Results are read back
 * from the account's device list and, for alerts, through the data model.
 */
package com.garbelia.connect

import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.fragments.dashboard.DashboardFragment
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.WifiOnboardingLogModel
import com.garbelia.connect.service.GarbeliaAlert
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adding a unit over Wi-Fi and reconnecting one, from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    /**
     * boot must run before launch. The tests sign in themselves, because some of them change the
     * setup-device list before signing in.
     */
    @Before
    fun start() {
        Host.boot()
        Host.launch()
    }

    /**
     * Stops everything Host started, so the next test's boot begins without leftover activities.
     */
    @After
    fun stop() = Host.stopAll()

    /** From the checklist: Next (location access allowed), the system's card, its instructions' Next. */
    private fun searchFor(system: Int) {
        Host.click("button")
        Host.find(Host.string(R.string.device_setup_device_selection_title))
        // The system's card is found by its visible title, so the argument is the string resource
        // of the product's default name, not a view id.
        Host.click(Host.string(system))
        Host.find(Host.string(R.string.device_setup_instructions_title))
        Host.click("device_instruction_button_next")
    }

    /**
     * Taps the network row by its name, fills passwordInput and submits. An open network is joined
     * by tapping its row alone, with no password step.
     */
    private fun join(network: String, password: String) {
        Host.click(network)
        Host.type("passwordInput", password)
        Host.click("connect_button")
    }

    private fun dashboardShows(name: String) {
        // Host.top is cast to MainActivity, so if another activity is on top this fails with a
        // ClassCastException rather than an assertion error.
        assertTrue((Host.top as MainActivity).getVisibleFragment() is DashboardFragment)
        Host.find(name)
    }

    /**
     * Reads the account's registered devices from CloudState, which is where a registration shows
     * up.
     */
    private fun units(email: String) = CloudState.get().account(email).devices

    /**
     * getAlertMap answers through a callback, so the map is copied into a local and Host.settle
     * lets the callback run before the map is returned. If the callback never ran, the result
     * stays empty and the alert checks fail. single() needs exactly one device in the data model.
     */
    private fun alertsOfTheNewUnit(): Map<String, GarbeliaAlert> {
        var alerts: Map<String, GarbeliaAlert> = emptyMap()
        GarbeliaDataModel.instance.garbeliaDevices.single().getAlertMap(Host.top) { alerts = it.toMap() }
        Host.settle()
        return alerts
    }

    @Test
    fun addUnitFromTheEmptyDashboardPutsItOnTheDashboardNamedWithPropertiesAndAlertsSet() {
        // This account starts with no units, which is why units(...).single() later finds only the
        // new one.
        Host.firstSignIn(CASEY, CASEY_PASSWORD)
        Host.click("add_button")
        Host.find(Host.string(R.string.device_setup_checklist_location_permission))
        searchFor(R.string.default_gbx_device_name)
        // All three networks must be listed before one is joined.
        listOf("Reyes Home", "Reyes Guest", "Lin Family").forEach { Host.find(it) }
        join("Reyes Home", "lemonade-stand-42")
        Host.find(Host.string(R.string.device_setup_complete_title))
        // The first Finish closes the completion screen; the second ends the slideshow that
        // follows it.
        Host.click("Finish")
        Host.find(Host.string(R.string.slideshow_tubbie_title))
        Host.click("Finish")
        dashboardShows("Garbelia Smart Softener")

        val unit = units(CASEY).single()
        assertEquals("AC000W000510011", unit.dsn)
        assertEquals("Garbelia Smart Softener", unit.productName)
        // Registration must write a non-empty registration time property.
        assertTrue(unit.props.getValue("time_date_registration").value.toString().isNotEmpty())
        val alerts = alertsOfTheNewUnit()
        // Each of these five alerts must have both push and SMS turned on. A missing alert gives
        // null, so the check fails with the alert's name as its message.
        for (name in listOf("manual_salt_level_rem_calc", "away_mode_water_use", "unit_status_1", "unit_status_2", "auxiliary_leak"))
            assertTrue(name, alerts[name]?.isPushActive == true && alerts[name]?.isSmsActive == true)
        // The onboarding log is a JSON datum on the account that holds an array of lines. Only the
        // last line is checked for the success text.
        val log = JSONObject(CloudState.get().account(CASEY).datums.getValue(WifiOnboardingLogModel.datumKey)).getJSONArray("log")
        assertTrue(log.getString(log.length() - 1).endsWith("Post registration tasks succeeded"))
    }

    @Test
    fun addUnitFromTheDrawerJoinsAnOpenNetworkWithoutAskingAPassword() {
        CloudState.get().setupDevices.removeAt(0)  // only the RO unit is in setup mode
        Host.firstSignIn(CASEY, CASEY_PASSWORD)
        Host.click("ivHamburgerIcon")
        Host.click("btnAddGarbeliaUnit")
        searchFor(R.string.default_sro_device_name)
        // The open network is joined by tapping its row alone; no password field is filled.
        Host.click("Reyes Guest")
        Host.find(Host.string(R.string.device_setup_complete_title))
        Host.click("Finish")
        Host.click("Finish")
        dashboardShows("Garbelia Smart RO")
        // The new unit is picked out by its DSN.
        assertEquals("Garbelia Smart RO", units(CASEY).single { it.dsn == "AC000W000510012" }.productName)
    }

    @Test
    fun aNetworkEnteredByHandWithNoPasswordIsJoinedAsAnOpenOne() {
        CloudState.get().setupDevices.removeAt(0)  // only the RO unit is in setup mode
        Host.firstSignIn(CASEY, CASEY_PASSWORD)
        Host.click("add_button")
        searchFor(R.string.default_sro_device_name)
        // device_not_found opens manual entry. Leaving the password empty makes the typed network
        // be joined as an open one.
        Host.click("device_not_found")
        Host.type("ssidInput", "Reyes Guest")
        Host.click("connect_button")
        Host.find(Host.string(R.string.device_setup_complete_title))
        val unit = units(CASEY).single { it.dsn == "AC000W000510012" }
        // A new purifier starts with every contaminant level at 0.
        for (name in listOf("arsenic", "chlorine", "lead", "nitrates", "nitrites", "copper", "fluoride"))
            assertEquals(name, "0", unit.props.getValue(name).value.toString())
    }

    @Test
    fun wrongHomeNetworkPasswordGivesTheBadPasswordErrorAndItsRetry() {
        Host.firstSignIn(CASEY, CASEY_PASSWORD)
        Host.click("add_button")
        searchFor(R.string.default_gbx_device_name)
        // This password differs from the right one in its last digit, so the join fails.
        join("Reyes Home", "lemonade-stand-41")
        Host.find(Host.string(R.string.device_setup_error_bad_password))
        assertEquals(Host.string(R.string.device_setup_retry_connection_button), Host.text("retry_button"))
        // A failed join registers nothing on the account.
        assertTrue(units(CASEY).isEmpty())

        // Retry goes back to the network list, where the correct password completes setup and
        // registers the unit.
        Host.click("retry_button")
        join("Reyes Home", "lemonade-stand-42")
        Host.find(Host.string(R.string.device_setup_complete_title))
        assertEquals("AC000W000510011", units(CASEY).single().dsn)
    }

    // The app tells "no unit found" from "the user declined the system's picker" by the time the request
    // took (System.currentTimeMillis); instrumenting the service makes that clock the looper's.
    @Test
    @Config(instrumentedPackages = ["com.garbelia.connect.service.AylaWifiOnboardingService"])
    fun noUnitInRangeGivesTheSearchingErrorAndRescanFindsOneInSetupMode() {
        // The setup-mode units are copied before the list is cleared, so they can be put back for
        // the rescan.
        val inSetupMode = CloudState.get().setupDevices.toList()
        CloudState.get().setupDevices.clear()
        Host.firstSignIn(CASEY, CASEY_PASSWORD)
        Host.click("add_button")
        searchFor(R.string.default_gbx_device_name)
        Host.find(Host.string(R.string.device_setup_searching_title))
        // Advancing the looper's time by 61 seconds ends the search with nothing in range.
        Host.settle(Duration.ofSeconds(61))
        Host.find(Host.string(R.string.device_setup_searching_error_title))

        // With the units back in setup mode, retry returns to the instructions. Their Next starts
        // a new search, which now lists the home network.
        CloudState.get().setupDevices += inSetupMode
        Host.click("retry_button")
        Host.click("device_instruction_button_next")
        Host.find(Host.string(R.string.device_setup_wifi_title))
        Host.find("Reyes Home")
    }

    @Test
    fun reconnectFromAUnitsMenuSkipsTheTypeChoiceAndRegistration() {
        // Jordan's Garage Softener is in setup mode.
        val garage = CloudState.Unit().apply { dsn = "AC000W000340002"; ssid = "Garbelia-00340002" }
        // Only the garage unit is left in setup mode, so the search can find only that one.
        CloudState.get().setupDevices.apply { clear(); add(garage) }
        Host.firstSignIn(JORDAN, JORDAN_PASSWORD)
        // Reconnect starts from the unit's menu. The first button passes the checklist and goes
        // straight to the instructions, with no choice of system type.
        Host.unitMenu("Garage Softener", "reconnect_unit")
        Host.click("button")
        Host.find(Host.string(R.string.device_setup_instructions_title))
        // The instructions shown are the first entry of the smart_he array, chosen from the unit's
        // own type.
        Host.find(Host.top.resources.getStringArray(R.array.smart_he)[0])
        Host.click("device_instruction_button_next")
        join("Reyes Home", "lemonade-stand-42")
        Host.find(Host.string(R.string.device_setup_complete_title))
        Host.click("Finish")
        dashboardShows("Garage Softener")

        // joinedNetwork is read from the same Unit object that was put in setupDevices, so it
        // shows which network the unit itself joined.
        assertEquals("Reyes Home", garage.joinedNetwork)
        // The count stays at five and the unit keeps its existing name: reconnecting adds no new
        // registration.
        assertEquals(5, units(JORDAN).size)
        assertEquals("Garage Softener", units(JORDAN).single { it.dsn == "AC000W000340002" }.productName)
    }

    /**
     * Sign-in details of the two example accounts these tests use.
     */
    private companion object {
        const val CASEY = "casey.lin@example.com"
        const val CASEY_PASSWORD = "FreshStart88"
        const val JORDAN = "jordan.reyes@example.com"
        const val JORDAN_PASSWORD = "SoftWater2024"
    }
}
