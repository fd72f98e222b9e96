/*
 * Drives the app from its launcher under Robolectric through the test Host and checks the water
 * insights, drinking water goals and working water budgets, the onboarding survey, the welcome
 * slideshow, the review prompt, the reminder notifications and the app links. Each test reads the
 * cloud account's datums and the outbox directory of function calls to see what the app saved or
 * asked for. The outbox listing is taken after boot but before launch, so only files written from
 * launch on count as this test's calls. Reminder tests run the enqueued WorkManager job by hand
 * through runWork, then find the posted notification and fire its intents.
 */
package com.garbelia.connect

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.fragments.dashboard.DashboardFragment
import com.garbelia.connect.model.EngagementNotificationManagerBase
import com.garbelia.connect.model.EngagementNotificationManagerBase.NotificationStatus
import com.github.mikephil.charting.charts.CombinedChart
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Water insights, goals, the survey, the slideshow, the review prompt and the reminders, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class InsightsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set from a system property in start; File throws a NullPointerException if that property is
     * not set.
     */
    private lateinit var outbox: File
    private lateinit var outboxBefore: Set<String>

    @Before
    fun start() {
        // Boot has to come before the snapshot so the outbox exists, and launch has to come after
        // it so the app's calls are not part of the snapshot.
        Host.boot()
        outbox = File(System.getProperty("garbelia.cloud.outbox"))
        outboxBefore = outbox.list().orEmpty().toSet()
        Host.launch()
    }

    @After
    fun stop() = Host.stopAll()

    /**
     * Parses the stored JSON text of one datum; getValue throws if the account has no datum under
     * that key.
     */
    private fun datum(key: String) = JSONObject(CloudState.get().account("jordan.reyes@example.com").datums.getValue(key))

    /** Firebase function calls the app made during this test, as the stand-in wrote them. */
    private fun functionCalls() = outbox.listFiles().orEmpty().filter { it.name !in outboxBefore }.map { it.readText() }

    /**
     * Resolves the view id from its resource name at run time, so a name with no matching id fails
     * here with an exception and not with a wrong value.
     */
    private fun text(page: View, id: String) =
        (page.findViewById<View>(app.resources.getIdentifier(id, "id", app.packageName)) as TextView).text.toString()

    /**
     * Flattens every bar data set of the chart, orders the entries by x (oldest day first) and
     * truncates each height to an Int.
     */
    private fun bars(page: View) = page.findViewById<CombinedChart>(R.id.chart).data.barData.dataSets
        .flatMap { it.entries }.sortedBy { it.x }.map { it.y.toInt() }

    /** Runs the pending work of that name now, as WorkManager does once its delay is over. */
    private fun runWork(name: String) {
        val workManager = WorkManager.getInstance(app)
        // single throws unless exactly one enqueued run of that unique work exists, so a job that
        // was never scheduled or was scheduled twice fails the test here.
        val work = workManager.getWorkInfosForUniqueWork(name).get().single { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())
        // The work passes WorkManager's serial task queue twice before the worker runs on the main thread.
        repeat(3) { workManager.getWorkInfosForUniqueWork(name).get(); Host.settle() }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Fails unless exactly one posted notification has body text containing the given words.
     */
    private fun notification(text: String): Notification =
        notifications().single { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(text) }

    /**
     * Starts the intent saved in the notification's content PendingIntent, as a tap on it would.
     */
    private fun tap(notification: Notification) = Host.start(shadowOf(notification.contentIntent).savedIntent)

    private fun status(key: String) = EngagementNotificationManagerBase.getNotificationStatus(app, key)

    @Test
    fun waterInsightsShowTheUnitsUsageAveragesAndHistory() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        Host.click("drinking_water_activity_widget")
        var page = Host.find("drinking_water_insights_fragment")
        // Under-sink RO filtered_water_N plus Kitchen Filter filtered_oz_N, six days ago first; today's usage last.
        assertEquals(listOf(498, 545, 452, 559, 406, 513, 176), bars(page))
        assertEquals("176 oz", text(page, "activityToday"))
        assertEquals("481 oz", text(page, "activityAverage"))
        // The first weekly history row matches the sixth bar, the day before today.
        assertEquals("513 oz", text(page, "historical_week_row_1_value"))

        // Returns to the dashboard so the working water widget can be tapped.
        Host.act("back")
        Host.click("working_water_activity_widget")
        page = Host.find("working_water_insights_fragment")
        // The Garage Softener's daily_usage_day_N and total_water_usage_today_1.
        assertEquals(listOf(92, 88, 131, 104, 96, 118, 112), bars(page))
        assertEquals("112 gal", text(page, "activityToday"))
        assertEquals("108 gal", text(page, "activityAverage"))
    }

    @Test
    fun drinkingWaterGoalIsSavedShownAndItsReminderMailCancelled() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        Host.click("drinking_water_activity_widget")
        Host.click("set_goal_button")
        Host.click("Set My Goal")
        Host.click("goalInput5")
        // Confirms that the tap selected the option before Next is pressed.
        assertTrue(Host.find("goalInput5").isSelected)
        Host.click("buttonNext")
        assertTrue(Host.screenText().contains("Your drinking water goal is set!"))
        Host.click("Finish")

        assertEquals(505.0, datum("CWS-goals").getDouble("dailyConsumptionGoal"), 0.0)
        val page = Host.find("drinking_water_insights_fragment")
        assertEquals("505 oz", text(page, "set_goal_button"))
        // With a 505 oz goal, only 545, 559 and 513 among the seven bars reach it, which gives 3
        // of 7.
        assertTrue(text(page, "activityGoals").endsWith("3 of 7 days"))
        // any is used because other calls may be in the outbox too; the mail id shows which
        // reminder was cancelled.
        assertTrue(functionCalls().any { it.contains("cancelEmailForUser") && it.contains("set-goal-drinking-water") })
    }

    @Test
    fun workingWaterBudgetIsSavedShownAndItsReminderMailCancelled() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        Host.click("working_water_activity_widget")
        Host.click("set_goal_button")
        Host.click("Set My Budget")
        Host.click("goalInput10")
        Host.click("buttonNext")
        Host.click("Finish")

        assertEquals(97.0, datum("CWS-goals").getDouble("workingWaterBudget"), 0.0)
        val page = Host.find("working_water_insights_fragment")
        assertEquals("97 gal", text(page, "set_goal_button"))
        // Under a 97 gal budget, only 92, 88 and 96 stay at or below it, which gives 3 of 7.
        assertTrue(text(page, "activityGoals").endsWith("3 of 7 days"))
        assertTrue(functionCalls().any { it.contains("cancelEmailForUser") && it.contains("set-goal-working-water") })
    }

    @Test
    fun surveySavesInterestsAndHouseholdSizeWhichTheInsightsUse() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        // The survey is opened through the app's own link scheme, as a mail or a notification
        // would open it.
        Host.open(Host.linkScheme() + "://take_onboarding_survey")
        Host.click("Get Started")
        Host.click("healthLayout")
        Host.click("comfortLayout")
        Host.click("buttonNext")
        Host.click("people4")
        assertTrue(Host.find("people4").isSelected)
        Host.click("buttonNext")
        Host.click("Finish")

        val survey = datum("CWS-onboarding-survey")
        assertEquals(4, survey.getInt("householdSize"))
        // The array holds only the two tapped interests, in the order they were tapped.
        assertEquals("[\"Health\",\"Comfort\"]", survey.getJSONArray("interests").toString())
        // With the survey taken, the set-goal mails for both kinds of units are scheduled.
        assertTrue(functionCalls().any { it.contains("scheduleEmailForUser") && it.contains("set-goal-drinking-water") })
        Host.click("drinking_water_activity_widget")
        val page = Host.find("drinking_water_insights_fragment")
        assertEquals("4", text(page, "householdSizeSetButton"))
        // The average changes once the household size is known, so the survey answer reaches the
        // insights.
        assertEquals("120 oz", text(page, "activityAverage"))
    }

    @Test
    fun welcomeSlideshowOnFirstSignInEndsWithTheSurvey() {
        // Uses signIn and not firstSignIn, so the welcome slideshow is left to show.
        Host.signIn("jordan.reyes@example.com", "SoftWater2024")
        assertTrue(Host.screenText().contains("Welcome Back"))
        // Five Next taps pass the slides up to the survey invitation.
        repeat(5) { Host.click("buttonNext") }
        assertTrue(Host.screenText().contains("Tell Us About Your Home"))
        Host.click("Take the Survey")
        assertTrue(Host.screenText().contains("What matters to you?"))

        // After the restart the slideshow does not come back and the app opens on the dashboard.
        Host.restart()
        assertTrue((Host.top as MainActivity).getVisibleFragment() is DashboardFragment)
    }

    @Test
    fun reviewPromptAfterARenameLeadsToTheStore() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        Host.click("settings_button")
        Host.click("edit_unit_name")
        Host.type("etEditUnitName", "Main Softener")
        Host.click("btnSave")
        // The prompt appears only after a delay, so two seconds of clock pass before the screen is
        // read.
        Host.wait(Duration.ofSeconds(2))
        // Remote Config's default text option, 0.
        assertTrue(Host.screenText().contains(app.resources.getStringArray(R.array.review_prompt_title)[0]))
        Host.click("Rate the App")
        // The store page is opened outside the app, and its intent is the last one recorded.
        assertEquals("https://play.google.com/store/apps/details?id=com.garbelia.connect", Host.outside.last().data.toString())
        assertTrue(datum("CWS-app-settings").has("showedPromptForReview"))
    }

    @Test
    fun surveyReminderIsPostedByItsWorkerAndTappingItOpensTheSurvey() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        runWork("OnboardingSurveyNotification")
        // The worker marks the reminder as shown when it posts it, and the tap in the next step
        // turns it into acknowledged.
        assertEquals(NotificationStatus.SHOWN, status("OnboardingSurveyNotification"))
        tap(notification("Take a short survey"))
        assertTrue(Host.screenText().contains("Get Started"))
        assertEquals(NotificationStatus.ACKNOWLEDGED, status("OnboardingSurveyNotification"))
    }

    @Test
    fun setGoalRemindersArePostedByTheirWorkersAndTappingOneOpensItsGoal() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        runWork("DrinkingWaterGoalNotification")
        // Both goal workers run before either notification is tapped, so both notifications are
        // posted at once.
        runWork("WorkingWaterGoalNotification")
        tap(notification("daily drinking water goal"))
        assertTrue(Host.screenText().contains("Set a Drinking Water Goal"))
        tap(notification("water budget for your household"))
        assertTrue(Host.screenText().contains("Set a Household Water Budget"))
    }

    @Test
    fun dailyGoalCheckIsPostedByItsWorkerAndTappingItShowsTheWidget() {
        // A goal is stored before sign-in so the check worker has a goal to compare the day's use
        // against.
        CloudState.get().account("jordan.reyes@example.com").datums["CWS-goals"] = "{\"dailyConsumptionGoal\":64.0}"
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        runWork("CheckDrinkingWaterGoalsNotification")
        tap(notification("your drinking water goal today"))
        assertTrue((Host.top as MainActivity).getVisibleFragment() is DashboardFragment)
        val widget = Host.find("drinking_water_activity_widget")
        // The dashboard's nearest ScrollView ancestor has scrolled so the widget's top edge sits
        // at the scroll position.
        assertEquals(widget.top, generateSequence(widget.parent) { it.parent }.filterIsInstance<ScrollView>().first().scrollY)
    }

    @Test
    fun dismissingAcknowledgesAReminderAndABootRepostsOnlyShownOnes() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        runWork("OnboardingSurveyNotification")
        runWork("DrinkingWaterGoalNotification")
        // Firing the delete intent acts like swiping the notification away; settle lets the app
        // handle it.
        notification("Take a short survey").deleteIntent.send()
        Host.settle()
        assertEquals(NotificationStatus.ACKNOWLEDGED, status("OnboardingSurveyNotification"))

        Host.stopAll()
        // Every notification is cleared to mimic a reboot; the boot broadcast then decides what
        // gets posted again.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.settle()
        // Only the drinking water reminder, still marked shown, is posted again; the acknowledged
        // survey reminder stays gone.
        assertEquals(1, notifications().size)
        notification("daily drinking water goal")
    }

    @Test
    fun eachLinkOpensItsScreen() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        mapOf(
            "take_onboarding_survey" to "Tell Us About Your Home",
            "set_drinking_water_goal" to "Set a Drinking Water Goal",
            "set_working_water_goal" to "Set a Household Water Budget",
        ).forEach { (host, title) ->
            Host.open(Host.linkScheme() + "://" + host)
            // The link host is the failure message, so a failing link is named.
            assertTrue(host, Host.screenText().contains(title))
        }
        // The link handler has passed each link on and is not left as the top activity.
        assertFalse(Host.top is OpenUrlActivity)
    }
}
