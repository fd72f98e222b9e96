/*
 * Signs in through the Host and drives the purifier screens of two units, then checks what they
 * show against values read from the cloud account, or checks what they wrote back to it. Some
 * tests change the unit's properties in the cloud before sign-in to set up low-filter,
 * failed-membrane or contaminant states. Chart checks compare bar heights as ratios to a reference
 * bar, so they do not depend on pixel sizes. Tests also check the support mail intents and the
 * alert triggers, whose SMS contact is read by reflection.
 */
package com.garbelia.connect

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garbelia.aylasdk.AylaPropertyTrigger
import com.garbelia.aylasdk.CloudState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The purifier screens of the example ClearLink ("Kitchen Filter") and Smart RO ("Under-sink RO"), run from the launcher. */
@RunWith(RobolectricTestRunner::class)
class PurifierJobsTest {
    private val email = "jordan.reyes@example.com"

    @Before
    fun start() {
        Host.boot()
        Host.launch()
    }

    @After
    fun stop() = Host.stopAll()

    /** The unit as the stand-in cloud holds it. */
    private fun cloud(unit: String) = CloudState.get().account(email).devices.first { it.productName == unit }

    /**
     * getValue throws if the unit has no such property.
     */
    private fun value(unit: String, property: String) = cloud(unit).props.getValue(property).value

    /** Heights of the bars, left to right, of the chart beside the given axis labels. */
    private fun bars(axis: String) = (Host.find(axis).parent as View).findViewById<ViewGroup>(R.id.llChartBars).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<LinearLayout>().map { it.layoutParams.height }
    }

    private fun labels(group: String) = (Host.find(group) as ViewGroup).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
    }

    /**
     * Layout heights are whole pixels, so ratios are matched only to within 0.02.
     */
    private fun assertRatio(expected: Double, actual: Double) = assertEquals(expected, actual, 0.02)

    /** Taps Edit on a water property's row and enters a value in the dialog. */
    private fun enterWaterProperty(name: String, value: String) {
        var view = Host.find(name)
        // Climbs from the property's label until a view contains the edit button; findViewById
        // also matches the view itself.
        while (view.findViewById<View>(R.id.btnEditValue) == null) view = view.parent as View
        Host.click(view.findViewById<View>(R.id.btnEditValue))
        fun edits(v: View): List<EditText> = if (v is EditText) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { edits(v.getChildAt(it)) } else emptyList()
        // Walks the dialog's whole view tree, and single fails unless it holds exactly one text
        // field.
        edits(ShadowDialog.getLatestDialog().window!!.decorView).single().setText(value)
        Host.click("OK")
    }

    @Test
    fun filterStatusShowsLifeTodaysUseAndTdsReduction() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.click("Under-sink RO")
        // Filter life: the lower of 1460 of 2000 gal and 212 of 365 days.
        assertEquals(58, (Host.find("pbFilterLife") as ProgressBar).progress)
        assertEquals("80", Host.text("tvOzFilteredValue"))
        assertEquals("Excellent", Host.text("btnTdsRejection"))
        Host.click("btnTdsRejection")
        assertTrue(Host.screenText(), Host.screenText().contains("(TDS) by 93%"))
        Host.click("OK")
    }

    @Test
    fun aDialogLeftOpenWhenALinkReopensTheAppDoesNotBlockTheNextOne() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.click("Under-sink RO")
        Host.click("btnTdsRejection")
        // The link reopens the app while the TDS dialog is still open; the dialog opened again
        // afterwards must still show.
        Host.open(Host.linkScheme() + "://set_drinking_water_goal")
        Host.act("back")
        Host.click("Under-sink RO")
        Host.click("btnTdsRejection")
        assertTrue(Host.screenText(), Host.screenText().contains("(TDS) by 93%"))
        Host.click("OK")
    }

    @Test
    fun replaceFilterAndMembraneOpenTheEmailToSupport() {
        // A filter near its end (9 of 365 days) and a failed membrane.
        cloud("Kitchen Filter").props.getValue("fdays").value = 9
        // Set before sign-in, so the screen reads these values when it first loads.
        cloud("Kitchen Filter").props.getValue("error_ro").value = 1
        Host.firstSignIn(email, "SoftWater2024")
        Host.click("Kitchen Filter")
        assertTrue(Host.find("pbFilterLifeLow").isShown)
        Host.click("btnReplaceFilter")
        assertMailToSupport("Filter replacement request")
        // The failed membrane turns the TDS rating into a Replace action.
        assertEquals("Replace", Host.text("btnTdsRejection"))
        Host.click("btnTdsRejection")
        assertTrue(Host.screenText(), Host.screenText().contains("TDS reduction is only 94%"))
        Host.click("E-mail Support")
        assertMailToSupport("RO membrane replacement request")
    }

    private fun assertMailToSupport(subject: String) {
        // The mail app is outside the app, so the last intent sent there is the one checked.
        val mail = Host.outside.last()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("support@garbelia.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun weekAndLifePagesChartTheUsage() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.unitMenu("Kitchen Filter", "water_flow")
        // Bars run from 7 days ago (filtered_oz_7) to today; the axis tops out at the largest day, 131 oz, rounded up.
        assertEquals("140", labels("rlOzDayLabels").first())
        val week = bars("rlOzDayLabels")
        // The fifth bar, at index 4, is the 131 oz day, so each bar over it should match its day
        // over 131.
        listOf(99, 122, 85, 108, 131, 94, 117).forEachIndexed { i, oz -> assertRatio(oz / 131.0, week[i] / week[4].toDouble()) }
        Host.click("Life")
        assertEquals("70", labels("rlGalMonthLabels").first())
        val months = labels("llMonthLabels").zip(bars("rlGalMonthLabels")).toMap()
        // July is the reference bar; its height stands for 70 gal at the top of the axis.
        assertRatio(53 / 70.0, months.getValue("Jan") / months.getValue("Jul").toDouble())
        assertRatio(59 / 70.0, months.getValue("Oct") / months.getValue("Jul").toDouble())
        // The average line: 711 gal over 12 months is 59, October's figure.
        val average = (Host.find("rlGalMonthLabels").parent as View).findViewById<View>(R.id.llAverage).layoutParams.height
        // The average line is as tall as October's bar.
        assertRatio(1.0, average / months.getValue("Oct").toDouble())
    }

    @Test
    fun filterStatusKeepsUpdatingAfterAPauseWithoutAStop() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.click("Kitchen Filter")
        // A pause and resume without a stop must not halt the screen's periodic reading of the
        // cloud.
        Host.pauseAndResume()
        cloud("Kitchen Filter").props.getValue("fdays").value = 9
        // 15 seconds of clock let the screen read the changed filter days and show the low-life
        // bar.
        Host.settle(Duration.ofSeconds(15))
        assertTrue(Host.find("pbFilterLifeLow").isShown)
    }

    @Test
    fun healthNumbersShowTheContaminantsRemoved() {
        // Arsenic is stored in tenths, so 250 stands for 25.0 µg/L, and a chlorine value of 0
        // should drop it from the list.
        cloud("Kitchen Filter").props.getValue("arsenic").value = 250
        cloud("Kitchen Filter").props.getValue("chlorine").value = 0
        Host.firstSignIn(email, "SoftWater2024")
        Host.click("Kitchen Filter")
        Host.click("healthTab")
        Host.click("btnSeeTheNumbers")
        assertEquals("312", Host.text("tvFromGallonInfo").trim())
        // 25.0 µg/L in 312 gal (1181 L) at 97.6 % reduction; chlorine at 0 is not listed.
        val screen = Host.screenText()
        // 25.0 µg/L times 1181 L is about 29,525 µg, and 97.6% of that is about 28,816 µg, shown
        // as 28.8 mg.
        assertTrue(screen, screen.contains("Arsenic\nAmount of Arsenic removed from your water\n28.8\nmg"))
        assertTrue(screen, screen.contains("Chloramine"))
        assertFalse(screen, screen.contains("Chlorine\n"))
    }

    @Test
    fun impactShowsBottlesAndMoneySaved() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.unitMenu("Under-sink RO", "view_impact")
        // 1640 gal filtered = 209920 oz.
        assertEquals("12421", Host.text("tvSavedBottles"))
        assertEquals("$1,591", Host.text("tvSavedMoney"))
    }

    @Test
    fun waterPropertiesChangeTheModelAndWriteInputWaterValues() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.unitMenu("Kitchen Filter", "water_properties")
        Host.click("OK")
        Host.click("btnChangeSystemModel")
        // A configuration change while the choice is open starts the app again.
        Host.changeConfiguration()
        // After the restart the model choice is opened again from the unit menu.
        Host.unitMenu("Kitchen Filter", "water_properties")
        Host.click("OK")
        Host.click("btnChangeSystemModel")
        Host.click("Classic RO")
        // Choosing Classic RO writes 0 to the unit's system type property.
        assertEquals(0, value("Kitchen Filter", "ro_system_type"))
        assertEquals("Classic RO", Host.text("tvFilterSystemModelValue"))
        enterWaterProperty("Arsenic", "2.5")
        // The entered 2.5 is written in tenths, as 25.
        assertEquals(25, value("Kitchen Filter", "arsenic"))
        assertTrue(Host.screenText().contains("Arsenic\n2.5 µg/L"))
        enterWaterProperty("Chlorine", "0.04")
        assertEquals("Please enter a valid number.", ShadowToast.getTextOfLatestToast())
        // The rejected input leaves the stored chlorine value at 1.
        assertEquals(1, value("Kitchen Filter", "chlorine"))
    }

    @Test
    fun powerSaveModeTurnsOnAndOff() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.unitMenu("Kitchen Filter", "power_save_mode")
        Host.click("swPowerSaveMode")
        assertEquals(1, value("Kitchen Filter", "low_power_mode"))
        // A confirmation may appear after power save is turned on, so it is closed only when it
        // shows.
        if (Host.screenText().contains("\nOK")) Host.click("OK")
        Host.click("swPowerSaveMode")
        assertEquals(0, value("Kitchen Filter", "low_power_mode"))
    }

    @Test
    fun alertSwitchesSetPushAndSmsTriggers() {
        Host.firstSignIn(email, "SoftWater2024")
        Host.unitMenu("Under-sink RO", "alert_subscriptions")
        Host.click("swReplaceFilter")
        val triggers = cloud("Under-sink RO").props.getValue("warning_filter").triggers
        fun trigger(suffix: String) = triggers.single { it.propertyNickname == "FilterAlert$suffix" }
        // One switch turns on both the push trigger and the SMS trigger for the filter warning.
        assertEquals(true, trigger("AndroidPush").active)
        assertEquals(true, trigger("Sms").active)
        assertEquals(ownerContactId(), smsContactId(trigger("Sms")))
        Host.click("ivReplaceFilterSmsChecked")
        // Tapping the checked SMS mark turns off SMS alone and leaves push on.
        assertEquals(false, trigger("Sms").active)
        assertEquals(true, trigger("AndroidPush").active)
        assertTrue(Host.find("ivReplaceFilterSmsBlank").isShown)
        Host.act("back")
        val drawer = Host.find("dlGarbeliaControllerDrawer") as DrawerLayout
        // Back from the alert screen leaves the unit's side drawer unlocked, so it can be opened
        // again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))
    }

    /**
     * single fails unless exactly one contact has the owner's email; !! fails if that contact has
     * no id.
     */
    private fun ownerContactId() = CloudState.get().account(email).contacts.single { it.email == email }.id!!

    /** The contact the trigger's SMS app sends to (the stand-in keeps it out of the app's reach). */
    private fun smsContactId(trigger: AylaPropertyTrigger): Any? {
        // Reads the trigger's private apps list; exactly one trigger app is expected.
        val apps = AylaPropertyTrigger::class.java.getDeclaredField("apps").apply { isAccessible = true }.get(trigger) as List<*>
        val app = apps.single()!!
        // contactId is declared on the app's superclass, so the field is looked up there.
        return app.javaClass.superclass.getDeclaredField("contactId").apply { isAccessible = true }.get(app)
    }
}
