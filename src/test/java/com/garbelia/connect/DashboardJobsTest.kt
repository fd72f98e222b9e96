/*
 * Signs in from the launcher and works the dashboard as a user does, checking which fragment
 * MainActivity shows and which unit GarbeliaDataModel holds as current. Cloud changes are written
 * straight into properties of the CloudState account. Host.settle with a long duration then lets
 * the app's polling read them. Intents meant for other apps collect in Host.outside, which tests
 * read and clear. main and screen are getters read again on each use, because activities and
 * fragments are replaced during a test.
 */
package com.garbelia.connect

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.fragments.GarbeliaAboutDeviceFrag
import com.garbelia.connect.fragments.GarbeliaByPassFragment
import com.garbelia.connect.fragments.GarbeliaFilterFragment
import com.garbelia.connect.fragments.GarbeliaFlowFragment
import com.garbelia.connect.fragments.GarbeliaGBEAlertsFrag
import com.garbelia.connect.fragments.GarbeliaGBXAlertsFrag
import com.garbelia.connect.fragments.GarbeliaHealthNumbersFragment
import com.garbelia.connect.fragments.GarbeliaImpactFragment
import com.garbelia.connect.fragments.GarbeliaPowerSaveModeFragment
import com.garbelia.connect.fragments.GarbeliaPurifierAlertsFrag
import com.garbelia.connect.fragments.GarbeliaSaltFragment
import com.garbelia.connect.fragments.GarbeliaWaterPropFragment
import com.garbelia.connect.fragments.UnitNotificationListFragment
import com.garbelia.connect.fragments.dashboard.AddUnitFragment
import com.garbelia.connect.fragments.dashboard.DashboardFragment
import com.garbelia.connect.fragments.device_setup.DeviceSetupContainerFragment
import com.garbelia.connect.fragments.unit_settings.GarbeliaDeviceRenameFragment
import com.garbelia.connect.fragments.unit_settings.GarbeliaRemoteRegenFragment
import com.garbelia.connect.model.GarbeliaDataModel
import java.time.Duration
import kotlin.reflect.KClass
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The dashboard's jobs (units, bottom menus, errors list, daily article, drawer), from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class DashboardJobsTest {
    @Before
    fun start() {
        Host.boot()
        Host.launch()
    }

    /**
     * Finishes every activity so the next test's Host.boot starts from an empty stack.
     */
    @After
    fun stop() = Host.stopAll()

    /**
     * The cast fails while another activity is on top, so this is only used after sign-in.
     */
    private val main get() = Host.top as MainActivity
    /**
     * Null when MainActivity reports no visible fragment.
     */
    private val screen: Fragment? get() = main.getVisibleFragment()
    /**
     * A typed lookup inside one view, used to reach ids within a single dashboard row.
     */
    private fun <T : View> View.at(id: Int): T = findViewById<T>(id)

    /**
     * The drawer slides for up to 600 ms, and is open or closed one round after its last frame; Host.settle
     * draws one frame a round and, where no activity starts or ends, stops after one round.
     */
    private fun slide() = repeat(2) { Host.settle() }

    /**
     * Presses back at most three times, each time only if the dashboard is not shown yet; the
     * assertion message names the fragment left over.
     */
    private fun backToDashboard() {
        repeat(3) { if (screen !is DashboardFragment) Host.act("back") }
        assertTrue("${screen}", screen is DashboardFragment)
    }

    /**
     * Looks the unit up by product name in the account that has units; changing its properties
     * affects what the app reads at its next poll.
     */
    private fun cloudUnit(name: String) =
        CloudState.get().account("jordan.reyes@example.com").devices.first { it.productName == name }

    @Test
    fun dashboardShowsEachUnitWithIconNameAndStatusAndATapOpensItsTabs() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        assertTrue(screen is DashboardFragment)
        // Every unit's row has a drawable in its icon.
        listOf("Basement Softener", "Garage Softener", "Utility Room Evolife", "Kitchen Filter", "Under-sink RO").forEach {
            assertTrue(it, Host.row(it).at<ImageView>(R.id.icon).drawable != null)
        }
        // The example data gives the basement softener 22 % salt: a warning; the others are fine.
        Host.row("Basement Softener").at<ImageView>(R.id.errorStateIcon).let {
            assertTrue(it.isShown)
            assertEquals(Host.string(R.string.warning_state_description), it.contentDescription)
        }
        listOf("Garage Softener", "Kitchen Filter", "Under-sink RO").forEach {
            assertTrue(it, Host.row(it).at<View>(R.id.normalStateIcon).isShown)
            assertFalse(it, Host.row(it).at<View>(R.id.errorStateIcon).isShown)
        }
        // Both water-insights cards finish loading once every unit's usage is in, the Evolife's too.
        listOf("drinking_water_activity_widget", "working_water_activity_widget").forEach {
            // A shown spinner would mean a card still waits for some unit's usage.
            assertFalse(it, Host.find(it).at<View>(R.id.progress_spinner).isShown)
        }
        // An internal leak reported by the RO unit turns its row to an error at the next poll.
        cloudUnit("Under-sink RO").props.getValue("critical_errors").value = 1 shl 17
        // Each of settle's rounds advances the main looper by 20 s, so the poll runs within the
        // first round.
        Host.settle(Duration.ofSeconds(20))
        Host.row("Under-sink RO").at<ImageView>(R.id.errorStateIcon).let {
            assertTrue(it.isShown)
            assertEquals(Host.string(R.string.error_state_description), it.contentDescription)
        }

        Host.click("Garage Softener")
        assertTrue("$screen", screen is GarbeliaFlowFragment)
        // The tap also makes the tapped unit the current device.
        assertEquals("Garage Softener", GarbeliaDataModel.instance.currentDevice?.name)
        assertTrue(Host.find("flowTab").isShown && Host.find("saltTab").isShown)
    }

    @Test
    fun withNoUnitsTheDashboardShowsTheAddUnitRow() {
        Host.firstSignIn("casey.lin@example.com", "FreshStart88")
        assertTrue(screen is DashboardFragment)
        // The add-unit row is a child fragment of the dashboard.
        assertTrue(screen!!.childFragmentManager.fragments.any { it is AddUnitFragment })
        // find throws when no view shows this text.
        Host.find(Host.string(R.string.dashboard_add_unit))
        assertFalse(Host.screenText().contains(Host.string(R.string.systems_section_header)))
    }

    @Test
    fun eachBottomMenuItemReachesItsScreen() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        // Each pair is a menu item's id and the exact fragment class it must open.
        val softener = listOf(R.id.unit_dashboard to GarbeliaFlowFragment::class, R.id.water_flow to GarbeliaFlowFragment::class,
            R.id.add_salt to GarbeliaSaltFragment::class, R.id.force_regenerate to GarbeliaRemoteRegenFragment::class,
            R.id.edit_unit_name to GarbeliaDeviceRenameFragment::class, R.id.unit_info to GarbeliaAboutDeviceFrag::class,
            R.id.reconnect_unit to DeviceSetupContainerFragment::class)
        // Bypass and away mode appear only in the two softeners' menus below.
        val bypassAndAway = listOf(R.id.set_bypass to GarbeliaByPassFragment::class, R.id.set_away_mode to GarbeliaFlowFragment::class)
        val purifier = listOf(R.id.unit_dashboard to GarbeliaFilterFragment::class, R.id.water_flow to GarbeliaFilterFragment::class,
            R.id.view_impact to GarbeliaImpactFragment::class, R.id.contaminants_removed to GarbeliaHealthNumbersFragment::class,
            R.id.water_properties to GarbeliaWaterPropFragment::class, R.id.alert_subscriptions to GarbeliaPurifierAlertsFrag::class,
            R.id.edit_unit_name to GarbeliaDeviceRenameFragment::class, R.id.unit_info to GarbeliaAboutDeviceFrag::class,
            R.id.reconnect_unit to DeviceSetupContainerFragment::class)
        // The alert screen differs by unit kind; only the kitchen filter has power-save mode, and
        // the Evolife gets the softener items alone.
        val menus: Map<String, List<Pair<Int, KClass<out Fragment>>>> = mapOf(
            "Basement Softener" to softener + bypassAndAway + (R.id.alert_subscriptions to GarbeliaGBEAlertsFrag::class),
            "Garage Softener" to softener + bypassAndAway + (R.id.alert_subscriptions to GarbeliaGBXAlertsFrag::class),
            "Kitchen Filter" to purifier + (R.id.power_save_mode to GarbeliaPowerSaveModeFragment::class),
            "Utility Room Evolife" to softener,
            "Under-sink RO" to purifier)
        // A screen that is a tab shows under the tab bar of its unit's kind.
        val tabs = mapOf(GarbeliaFlowFragment::class to R.id.flowTab, GarbeliaSaltFragment::class to R.id.saltTab,
            GarbeliaFilterFragment::class to R.id.filterTab, GarbeliaImpactFragment::class to R.id.impactTab,
            GarbeliaHealthNumbersFragment::class to R.id.healthTab)
        for ((unit, items) in menus) {
            for ((item, screenClass) in items) {
                // The menu is opened again for each item, because picking an item leaves it.
                Host.click(Host.row(unit).at(R.id.settings_button))
                // The title includes the unit's name, so this confirms the menu belongs to the
                // right row.
                Host.find(Host.string(R.string.dashboard_menu_title, unit))
                // Clicked by resource entry name, since Host.find resolves names as view ids.
                Host.click(RuntimeEnvironment.getApplication().resources.getResourceEntryName(item))
                // The exact class is compared, not a subtype.
                assertEquals("$unit, ${screenClass.simpleName}", screenClass, screen!!::class)
                assertEquals(unit, GarbeliaDataModel.instance.currentDevice?.name)
                // A screen that is a tab must show its tab under the unit's tab bar.
                tabs[screenClass]?.let { assertTrue("$unit, ${screenClass.simpleName}", main.findViewById<View>(it).isShown) }
                backToDashboard()
            }
            // The last two items: a confirmation dialog and the product manual in the browser.
            Host.unitMenu(unit, "unregister_unit")
            Host.find(Host.string(R.string.garbelia_unregister_confirm_title))
            // Cancel keeps the unit registered for the later units and items.
            Host.click(Host.string(android.R.string.cancel))
            Host.unitMenu(unit, "product_manuals")
            assertEquals(Intent.ACTION_VIEW, Host.outside.last().action)
            // Each unit starts with an empty list of outside intents.
            Host.outside.clear()
        }
    }

    @Test
    fun errorsListShowsTheUnitsProblemsAndCallsItsDealer() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        // The RO unit reports an internal leak; its dealer (52230) is not the other units' dealer. Its filter
        // is low and runs out by volume first: 60 of 1000 gallons against 500 of 730 days.
        for ((name, value) in listOf("critical_errors" to (1 shl 17), "non_critical_errors" to (1 shl 17), "cap_volume" to 0,
                "cap_years" to 1, "filter_volume_remaining" to 60, "filter_days_remaining" to 500))
            // Each property is written into the RO unit's cloud record.
            cloudUnit("Under-sink RO").props.getValue(name).value = value
        Host.settle(Duration.ofSeconds(20))
        // The error icon in the RO row opens its list of problems.
        Host.click(Host.row("Under-sink RO").at(R.id.errorStateIcon))
        assertTrue(screen is UnitNotificationListFragment)
        Host.find(Host.string(R.string.unit_error_title, Host.string(R.string.sro_leak_detected)))
        Host.find(Host.string(R.string.sro_internal_leak_description))
        // The filter message reports the 60 gallons left.
        Host.find(Host.string(R.string.sro_replace_filter_remaining_volume_gallons, 60))
        Host.click("callYourDealer")
        assertEquals(Intent.ACTION_DIAL, Host.outside.last().action)
        // The dial number is dealer 52230's phone, not the number the other units' dealer has.
        assertEquals("tel:416-555-0133", Host.outside.last().dataString)

        backToDashboard()
        Host.click(Host.row("Basement Softener").at(R.id.errorStateIcon))
        Host.find(Host.string(R.string.unit_warning_title, Host.string(R.string.low_salt_level_title)))
        // The low-salt text reports the 22 percent from the example data.
        Host.find(Host.string(R.string.low_salt_additional_description_percent, 22))
        Host.click("callYourDealer")
        // The softener dials the phone of its own dealer, 40117.
        assertEquals("tel:512-555-0110", Host.outside.last().dataString)
    }

    @Test
    fun dailyArticleShowsAndOpensItsLink() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        // The dashboard is a ScrollView; scrolling by its child's height brings the article card
        // at the bottom on screen.
        val dashboard = screen!!.requireView() as ScrollView
        dashboard.scrollTo(0, dashboard.getChildAt(0).height)
        Host.settle()
        // The app chooses which article to show, so the shown title is looked up in the assets.
        val title = Host.text("title")
        val articles = RuntimeEnvironment.getApplication().assets.open("articles/daily_articles.json")
            .bufferedReader().use { JSONArray(it.readText()) }
        // first throws if the shown title is in none of the assets' articles.
        val article = (0 until articles.length()).map { articles.getJSONObject(it) }.first { it.getString("title") == title }
        assertTrue((Host.find("header") as ImageView).drawable != null)
        Host.find(article.getString("body"))
        Host.click(Host.string(R.string.daily_article_link_to_blog))
        assertEquals(Intent.ACTION_VIEW, Host.outside.last().action)
        // The link button hands the article's link to the browser.
        assertEquals(article.getString("link"), Host.outside.last().dataString)
    }

    @Test
    fun drawerListsEveryUnitAndSwitchesToTheOneTapped() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        Host.click("ivHamburgerIcon")
        // Waits until the drawer has finished sliding open.
        slide()
        assertTrue(main.isDrawerMenuOpen())
        val list = Host.find("garbeliaUnitList") as ViewGroup
        // Each row of the drawer's unit list shows the unit's name in its title.
        val names = (0 until list.childCount).map { list.getChildAt(it).at<TextView>(R.id.title).text.toString() }
        // Compared as a set because the order is not checked.
        assertEquals(setOf("Basement Softener", "Garage Softener", "Utility Room Evolife", "Kitchen Filter", "Under-sink RO"), names.toSet())

        Host.click(list.getChildAt(names.indexOf("Under-sink RO")))
        // Waits for the drawer to slide shut after the tap.
        slide()
        // The RO unit is a purifier, so its filter screen opens.
        assertTrue("$screen", screen is GarbeliaFilterFragment)
        assertEquals("Under-sink RO", GarbeliaDataModel.instance.currentDevice?.name)
        assertFalse(main.isDrawerMenuOpen())
    }
}
