/*
 * Checks the goals, onboarding-survey, onboarding-log and app-settings models against the account
 * in CloudState, each test running between CloudTestSupport.signIn and signOut. A test calls a
 * model, then idle() before asserting. It checks the result either by reading the raw stored value
 * with datum(), or by clearing and reloading the model so that the value must come back from the
 * cloud.
 */
package com.garbelia.connect.model

import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.CloudTestSupport
import com.garbelia.connect.CloudTestSupport.idle
import com.garbelia.connect.model.goals.Goals
import com.garbelia.connect.model.goals.GoalsModel
import com.garbelia.connect.model.onboarding_survey.Interests
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyResults
import com.garbelia.connect.model.onboarding_survey.Slideshow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The user-data models over AylaUserMetadataService and the SDK stand-in. Sign-in loads them
 * (GarbeliaDataModel.onLogin); the example account holds only CWS-app-settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserDataModelsTest {
    /**
     * Reads a stored value by key straight from the signed-in account, bypassing the models, so a
     * test sees what was actually written; callers use !! where the key must exist.
     */
    private fun datum(key: String) = CloudState.get().account(CloudTestSupport.EMAIL).datums[key]

    @Before
    fun signIn() = CloudTestSupport.signIn()

    @After
    fun signOut() = CloudTestSupport.signOut()

    @Test
    fun goalsNotFoundAreKnownAndEmptyAndSavedGoalsReloadFromTheCloud() {
        val goals = GoalsModel.instance
        // No CWS-goals datum exists yet, but goals still count as known with a null value, so a
        // not-found answer is an empty result rather than an unknown one.
        assertTrue(goals.areGoalsKnown())
        assertNull(goals.data.value)
        var saved = false
        // The test expects the third argument to be the callback that a successful save calls; the
        // second is left empty.
        goals.saveNewGoals(Goals(64f, 80f), { }, { saved = true })
        idle()
        assertTrue(saved)
        assertNotNull(datum("CWS-goals"))
        goals.clearInstance()
        idle()
        // Goals are unknown after clearInstance, so the reload must read CWS-goals back from the
        // cloud, and the final equality shows a round trip rather than a cached value.
        assertFalse(goals.areGoalsKnown())
        goals.reloadInstance()
        idle()
        assertEquals(Goals(64f, 80f), goals.data.value)
    }

    @Test
    fun surveyNotFoundGivesEmptyResultsAndSavedAnswersReload() {
        val survey = OnboardingSurveyModel.instance
        assertTrue(survey.isSurveyTakenKnown())
        assertEquals(OnboardingSurveyResults(), survey.data.value)
        assertFalse(survey.surveyHasBeenTaken())
        val answers = OnboardingSurveyResults(3, setOf(Interests.Health, Interests.Economics), setOf(Slideshow.Welcome))
        var saved = false
        // Here the second argument is the success callback, the reverse of saveNewGoals.
        survey.saveOnboardingData(answers, { saved = true }, { })
        idle()
        assertTrue(saved)
        survey.clearInstance()
        idle()
        survey.reloadInstance()
        idle()
        assertEquals(answers, survey.data.value)
        assertTrue(survey.surveyHasBeenTaken())
    }

    @Test
    fun onboardingLogKeepsEachEntryOnceAcrossALoadOfTheStoredLog() {
        val log = WifiOnboardingLogModel.instance
        log.appendToLog("Started scanning for Garbelia systems")
        idle()
        // The next sign-in loads the stored log while the app goes on logging.
        log.reloadInstance()
        // This append follows the reload with no idle() between them, so the stored log is still
        // loading when the entry is added.
        log.appendToLog("Connected to system")
        idle()
        log.appendToLog("Post registration tasks succeeded")
        idle()
        // The datum is JSON whose log array holds one string per entry; substringAfter(": ") drops
        // each entry's prefix, and the list must hold each message once, in the order it was
        // appended.
        val stored = JSONObject(datum(WifiOnboardingLogModel.datumKey)!!).getJSONArray("log")
        assertEquals(listOf("Started scanning for Garbelia systems", "Connected to system", "Post registration tasks succeeded"),
            (0 until stored.length()).map { stored.getString(it).substringAfter(": ") })
    }

    @Test
    fun appSettingsSavedOverTheExistingDatumUpdateIt() {
        val settings = AppSettingsModel.instance
        assertTrue(settings.isAppSettingsDataKnown)
        assertEquals(true, settings.usageTrackingAllowed)
        // The key exists, so creating it answers 422 and the service updates it instead.
        settings.setFirstDeviceConnected()
        idle()
        assertTrue(datum(AppSettingsModel.datumKey)!!.contains("firstDeviceConnected"))
        settings.clearInstance()
        idle()
        settings.reloadInstance()
        idle()
        // After the clear and reload the flag comes back from the cloud, and usageTrackingAllowed
        // still reads true.
        assertNotNull(settings.getFirstDeviceConnected())
        assertEquals(true, settings.usageTrackingAllowed)
    }
}
