/*
 * Checks the login screen and sign-in as a user runs them from the launcher: each test boots and
 * launches the Host, acts through it, then looks at the top activity, the toasts and the screen
 * text, and every activity is stopped after the test.
 */
package com.garbelia.connect

import com.garbelia.connect.fragments.dashboard.DashboardFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start and the sign-in jobs, from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @Before
    fun start() {
        Host.boot()
        Host.launch()
    }

    @After
    fun stop() = Host.stopAll()

    /**
     * With no names given, only the dashboard fragment is checked.
     */
    private fun dashboardShows(vararg unitNames: String) {
        val main = Host.top as MainActivity
        assertTrue(main.getVisibleFragment() is DashboardFragment)
        unitNames.forEach { assertTrue(it, Host.screenText().contains(it)) }
    }

    @Test
    fun loginScreenShowsWithItsVersionLabel() {
        assertTrue(Host.top is LoginActivity)
        assertEquals("Version 1.0 (1)", Host.text("appVersionLabel"))
    }

    @Test
    fun signingInLandsOnTheDashboardWithTheAccountsUnits() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        dashboardShows("Basement Softener", "Kitchen Filter", "Utility Room Evolife")
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnTheForm() {
        Host.signIn("jordan.reyes@example.com", "NotThePassword1")
        assertTrue(Host.top is LoginActivity)
        assertEquals(Host.string(R.string.invalid_email_password), ShadowToast.getTextOfLatestToast())
        // The sign-in button is enabled again after the failed attempt, so the user can retry.
        assertTrue(Host.find("buttonSignIn").isEnabled)
    }

    @Test
    fun entryThatIsNoEmailAddressIsRefused() {
        Host.signIn("jordan.reyes", "SoftWater2024")
        assertTrue(Host.top is LoginActivity)
        assertEquals(Host.string(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nextStartSignsInFromTheCachedAuthorization() {
        // A second account is used; after the restart no sign-in step runs, yet the dashboard must
        // show.
        Host.firstSignIn("casey.lin@example.com", "FreshStart88")
        Host.restart()
        dashboardShows()
    }
}
