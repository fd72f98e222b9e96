/*
 * Drives the account and settings screens through Host from the launcher, as a user would, and
 * checks the results on screen, in the CloudState account and in the mail outbox. Each test boots
 * Host, which resets CloudState, then launches the app, and @After finishes every activity. Mail
 * checks compare the outbox directory with a snapshot taken before launch, so mails left by
 * earlier tests are ignored. Tests that span a configuration change press a button with
 * performClick, which does not settle. changeConfiguration then rebuilds the screens first, so the
 * cloud's reply is handled afterwards.
 */
package com.garbelia.connect

import com.garbelia.aylasdk.CloudState
import com.garbelia.connect.fragments.dashboard.DashboardFragment
import com.garbelia.connect.model.GarbeliaUserModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The account jobs (create, confirm, forgot and reset password) and the settings jobs, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The outbox files present before the app starts. newMailToken subtracts this set, so only
     * mails written during the current test count.
     */
    private lateinit var outboxBefore: Set<File>

    @Before
    fun start() {
        // boot must run before the snapshot because it sets garbelia.cloud.outbox when unset;
        // otherwise outbox() would pass null to File and throw.
        Host.boot()
        outboxBefore = outbox().toSet()
        // Launching after the snapshot means mails sent while the app starts are counted as new.
        Host.launch()
    }

    @After
    fun stop() = Host.stopAll()

    /**
     * listFiles gives null while the directory does not exist yet, for example before any mail was
     * sent; orEmpty turns that into an empty list.
     */
    private fun outbox() = File(System.getProperty("garbelia.cloud.outbox")).listFiles()?.toList().orEmpty()

    /** The token of the one mail of this kind sent to this address since the test started. */
    private fun newMailToken(to: String, kind: String): String =
        (outbox() - outboxBefore).filter { it.name.endsWith("-$kind.txt") }.map { it.readText() }
            .single { it.startsWith("To: $to\n") }.lines().first { it.startsWith("Token: ") }.removePrefix("Token: ")

    /**
     * Host.click settles after each tap, so the drawer's button is tapped once the hamburger's
     * work has run.
     */
    private fun fromDrawer(button: String) {
        Host.click("ivHamburgerIcon")
        Host.click(button)
    }

    /**
     * Leaves the form filled but not sent, so each test decides how changePasswordButton is
     * pressed. The old password is the one the account signs in with in firstSignIn.
     */
    private fun fillInAPasswordChange() {
        fromDrawer("account_settings_button")
        Host.click("showChangePasswordButton")
        Host.type("etOldPassword", "SoftWater2024")
        Host.type("etNewPassword", "HardWater2025")
        Host.type("etConfirmPassword", "HardWater2025")
    }

    /**
     * Checks both the top activity and the statically held current user, since either alone could
     * be left over from an earlier screen.
     */
    private fun signedInAs(email: String) {
        assertTrue(Host.top is MainActivity)
        assertEquals(email, GarbeliaUserModel.getCurrentUser()?.email)
    }

    /**
     * Walks every sign-up step; each Host.type and Host.click settles before the next step.
     */
    private fun createAccount(email: String) {
        Host.click("signUpTextView")
        Host.type("firstName", "Alex")
        Host.type("lastName", "Moreno")
        Host.click("termsAndConditionsCheckbox")
        // With only the terms box ticked, Next stays disabled; the privacy box is needed too.
        assertFalse(Host.find("buttonNext").isEnabled)
        Host.click("privacyPolicyCheckbox")
        Host.click("buttonNext")
        Host.type("email", email)
        Host.click("buttonNext")
        Host.type("password", "Clear2Water")
        Host.type("confirm", "Clear2Water")
        Host.click("buttonNext")
        Host.choose("country", "United States")
        Host.click("buttonNext")
        Host.type("street", "12 Elm St")
        Host.type("city", "Boise")
        Host.type("province", "ID")
        Host.type("postal_code", "83702")
        Host.click("buttonNext")
        Host.type("mobile", "2085550123")
        // This last Next submits the account.
        Host.click("buttonNext")
    }

    @Test
    fun createAccountThroughEveryStepEndsOnTheWelcomeWithTheConfirmationMail() {
        // This address already has an account, so the flow stops at the email step with Next
        // disabled, as the next three checks show.
        createAccount("jordan.reyes@example.com")
        assertTrue(Host.find("emailTaken").isShown)
        assertTrue(Host.find("resetPassword").isShown)
        assertFalse(Host.find("buttonNext").isEnabled)
        // Turning the phone keeps what was entered.
        Host.changeConfiguration()

        // Only the address is replaced; the later steps keep what createAccount entered.
        Host.type("email", "alex.moreno@example.com")
        Host.click("buttonNext")
        // An all-lowercase password without a digit is refused and keeps Next disabled.
        Host.type("password", "clearwater")
        assertFalse(Host.find("buttonNext").isEnabled)
        Host.type("password", "Clear2Water")
        // Four taps pass the password, country, address and mobile steps, reaching the welcome
        // screen.
        repeat(4) { Host.click("buttonNext") }

        assertEquals(Host.string(R.string.new_account_welcome_msg, "Alex"), Host.text("welcomeMessage"))
        // single() fails unless exactly one confirmation mail went to this address during the
        // test, so this line checks that it was sent.
        newMailToken("alex.moreno@example.com", "confirmation")
        // "United States" is stored as "US", and the province lands in the state field and the
        // postal code in zip.
        val account = CloudState.get().account("alex.moreno@example.com")
        assertEquals(listOf("Moreno", "US", "12 Elm St", "ID", "83702", "2085550123"),
            listOf(account.lastname, account.country, account.street, account.state, account.zip, account.phone))
    }

    @Test
    fun confirmationLinkOpenedFromTheWelcomeConfirmsAndSignsIn() {
        createAccount("alex.moreno@example.com")
        val token = newMailToken("alex.moreno@example.com", "confirmation")
        // The link uses the scheme from the browsable intent filter of OpenUrlActivity, so a
        // change in the manifest is followed.
        Host.open("${Host.linkScheme()}://user_sign_up_token?token=$token")
        signedInAs("alex.moreno@example.com")
        // "Skip" belongs to the first sign-in's welcome slideshow, so the confirmation signed the
        // new account in.
        assertTrue(Host.find("Skip").isShown)
    }

    @Test
    fun unknownConfirmationTokenShowsTheError() {
        // An unknown token keeps LoginActivity on top and shows the confirmation error there.
        Host.open("${Host.linkScheme()}://user_sign_up_token?token=unknown")
        assertTrue(Host.top is LoginActivity)
        assertTrue(Host.screenText().contains(Host.string(R.string.error_account_confirm_failed_plus)))
    }

    @Test
    fun forgotPasswordSendsTheResetMailAndSaysSo() {
        // The address is typed on the login form only; the reset screen is not typed into, so it
        // must carry the address over.
        Host.type("userNameEditText", "casey.lin@example.com")
        Host.click("forgetPasswordLink")
        Host.click("buttonReset")
        assertEquals(Host.string(R.string.reset_successful, "casey.lin@example.com"), Host.text("successMessage"))
        // Fails unless exactly one password-reset mail reached this address.
        newMailToken("casey.lin@example.com", "password-reset")
    }

    @Test
    fun resetLinkTakesANewPasswordForTheNextSignIn() {
        Host.click("forgetPasswordLink")
        // The address is taken without the spaces around it.
        Host.type("userEmailEditText", " casey.lin@example.com ")
        Host.click("buttonReset")
        assertEquals(Host.string(R.string.reset_successful, "casey.lin@example.com"), Host.text("successMessage"))
        val token = newMailToken("casey.lin@example.com", "password-reset")
        Host.open("${Host.linkScheme()}://user_reset_password_token?token=$token")
        Host.type("passwordEditText", "NewStart99")
        // A confirmation that differs by one character keeps ok disabled.
        Host.type("confirmEditText", "NewStart98")
        assertFalse(Host.find("ok").isEnabled)
        Host.type("confirmEditText", "NewStart99")
        // Emptied fields match, but an empty password is not a valid one.
        Host.type("passwordEditText", "")
        Host.type("confirmEditText", "")
        assertFalse(Host.find("ok").isEnabled)
        Host.type("passwordEditText", "NewStart99")
        Host.type("confirmEditText", "NewStart99")
        Host.click("ok")
        // successButton closes the reset screen's confirmation so the login form is shown again.
        Host.click("successButton")

        // Plain signIn, not firstSignIn, because this account has signed in before.
        Host.signIn("casey.lin@example.com", "NewStart99")
        signedInAs("casey.lin@example.com")
    }

    @Test
    fun aResetRefusedAfterTheScreenTurnedLeavesTheNewFormToTryAgain() {
        // The unknown token only makes the request fail once it is sent; the form still opens.
        Host.open("${Host.linkScheme()}://user_reset_password_token?token=unknown")
        Host.type("passwordEditText", "NewStart99")
        Host.type("confirmEditText", "NewStart99")
        // performClick skips Host's settle, so the refusal is still queued when the activity is
        // rebuilt.
        Host.find("ok").performClick()
        Host.changeConfiguration()
        // The rebuilt screen still offers the form; filling it again and sending gives the
        // unknown-error toast.
        Host.type("passwordEditText", "NewStart99")
        Host.type("confirmEditText", "NewStart99")
        Host.click("ok")
        assertEquals(Host.string(R.string.settings_update_password_unknown_error_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accountTabShowsAndSavesTheProfileAndTheOwnerContactFollows() {
        // An account that has units, so every settings tab has data.
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        fromDrawer("account_settings_button")
        // The address shows as one line, "city, state zip".
        assertEquals(listOf("Jordan", "Reyes", "jordan.reyes@example.com", "5125550147", "Austin, TX 78745"),
            listOf("etOwnerFirstName", "etOwnerLastName", "etOwnerEmail", "etOwnerMobile", "homeAddressBottom").map { Host.text(it) })
        Host.type("etOwnerFirstName", "Jo")
        Host.type("etOwnerMobile", "1")
        // Cancel restores the saved values over the unsaved edits.
        Host.click("cancelOwnerDetails")
        assertEquals(listOf("Jordan", "5125550147"), listOf("etOwnerFirstName", "etOwnerMobile").map { Host.text(it) })

        // A blank name is rejected before any phone check.
        Host.type("etOwnerFirstName", " ")
        Host.click("saveOwnerDetails")
        assertEquals(Host.string(R.string.settings_name_phone_required), ShadowToast.getTextOfLatestToast())
        Host.type("etOwnerFirstName", "Jordy")
        // Seven digits are too few, so the phone is refused.
        Host.type("etOwnerMobile", "512-5550")
        Host.click("saveOwnerDetails")
        assertEquals(Host.string(R.string.settings_valid_phone_required), ShadowToast.getTextOfLatestToast())
        Host.type("etOwnerMobile", "(512) 555-0199")
        Host.click("saveOwnerDetails")

        val account = CloudState.get().account("jordan.reyes@example.com")
        // The phone is stored as typed, with its punctuation.
        assertEquals("Jordy (512) 555-0199", "${account.firstname} ${account.phone}")
        // The account's single contact takes the saved first name plus the last name and the new
        // phone.
        assertEquals(listOf("Jordy Reyes (512) 555-0199"), account.contacts.map { "${it.displayName} ${it.phoneNumber}" })
    }

    @Test
    fun changedPasswordIsTheOneTheNextSignInTakes() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        fillInAPasswordChange()
        Host.click("changePasswordButton")
        assertEquals(Host.string(R.string.settings_update_password_success_msg), ShadowToast.getTextOfLatestToast())

        Host.click("btnLogout")
        // Sign-out asks for confirmation; "yes" is found by its text.
        Host.click(Host.string(android.R.string.yes))
        // signIn with the new password, which only works if the change reached the cloud.
        Host.signIn("jordan.reyes@example.com", "HardWater2025")
        signedInAs("jordan.reyes@example.com")
    }

    @Test
    fun aPasswordChangeAnsweredAfterTheScreensWereBuiltAgainIsKept() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        fillInAPasswordChange()
        // Pressed without settling, so the reply arrives after the rebuild below.
        Host.find("changePasswordButton").performClick()
        Host.changeConfiguration()
        // After the rebuild, MainActivity shows the dashboard again.
        assertTrue((Host.top as MainActivity).getVisibleFragment() is DashboardFragment)
        assertEquals("HardWater2025", CloudState.get().account("jordan.reyes@example.com").password)
    }

    @Test
    fun deletedAccountLeavesTheLoginScreenAndNoLongerSignsIn() {
        // This account has no units.
        Host.firstSignIn("casey.lin@example.com", "FreshStart88")
        fromDrawer("account_settings_button")
        Host.click("showDeleteAccountButton")
        Host.click("deleteAccountButton")
        // Deletion also asks for confirmation.
        Host.click(Host.string(android.R.string.yes))
        assertTrue(Host.top is LoginActivity)

        Host.signIn("casey.lin@example.com", "FreshStart88")
        // The login fails and stays on LoginActivity with the invalid email or password toast.
        assertTrue(Host.top is LoginActivity)
        assertEquals(Host.string(R.string.invalid_email_password), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signOutAfterConfirmingShowsTheLoginScreenAndTheNextStartDoesNotSignIn() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        fromDrawer("account_settings_button")
        Host.click("btnLogout")
        // The confirmation names the signed-in address.
        assertTrue(Host.screenText().contains(Host.string(R.string.confirm_sign_out_message, "jordan.reyes@example.com")))
        Host.click(Host.string(android.R.string.yes))
        assertTrue(Host.top is LoginActivity)

        // restart ends every activity and clears the in-memory user, keeping stored settings; the
        // login form then shows that nothing stored signs the account in.
        Host.restart()
        assertTrue(Host.top is LoginActivity)
        assertTrue(Host.find("buttonSignIn").isShown)
    }

    @Test
    fun dealerTabShowsTheDealerAndWritesANewDealerIdToTheClearLink() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        fromDrawer("support_button")
        // The account's units carry dealer 40117, whose contacts are shown.
        assertEquals("40117", Host.text("mutableDealerID"))
        assertEquals(listOf("service@hillcountrywater.example", "512-555-0110"), listOf(Host.text("tvDealerEmail"), Host.text("tvDealerPhone")))

        Host.type("mutableDealerID", "52230")
        Host.click("btnChangeDealer")
        // The dealer lookup can take more than one settle, so up to twenty settles are run until
        // the new dealer's email appears.
        repeat(20) { if (Host.text("tvDealerEmail") != "help@lakeshoresoftwater.example") Host.settle() }
        assertEquals(listOf("help@lakeshoresoftwater.example", "416-555-0133"), listOf(Host.text("tvDealerEmail"), Host.text("tvDealerPhone")))
        // The unit is picked by its oemModel; its dealer_id_number property receives the new id.
        val clearLink = CloudState.get().account("jordan.reyes@example.com").devices.first { it.oemModel == "01033039-PROD" }
        assertEquals(52230, clearLink.props.getValue("dealer_id_number").value)
    }

    @Test
    fun aDealerIdPastTheUnitsRangeIsNotWritten() {
        Host.firstSignIn("jordan.reyes@example.com", "SoftWater2024")
        fromDrawer("support_button")
        // 99999999999 is larger than Int's maximum, 2147483647.
        Host.type("mutableDealerID", "99999999999")
        Host.click("btnChangeDealer")
        val clearLink = CloudState.get().account("jordan.reyes@example.com").devices.first { it.oemModel == "01033039-PROD" }
        // The property keeps the 40117 that was set before.
        assertEquals(40117, clearLink.props.getValue("dealer_id_number").value)
    }

    @Test
    fun dealerTabWithoutUnitsShowsTheAppsSupportContacts() {
        Host.firstSignIn("casey.lin@example.com", "FreshStart88")
        fromDrawer("support_button")
        // Without units the dealer id is shown read-only, with the app's own support email and
        // phone.
        assertTrue(Host.find("immutableDealerID").isShown)
        assertEquals(listOf(Host.string(R.string.help_support_email_address), Host.string(R.string.help_support_phone_number)),
            listOf(Host.text("tvDealerEmail"), Host.text("tvDealerPhone")))
    }

    @Test
    fun appTabShowsTheVersionAndOpensThePrivacyPolicy() {
        Host.firstSignIn("casey.lin@example.com", "FreshStart88")
        fromDrawer("account_settings_button")
        // The app tab is found by its label text.
        Host.click(Host.string(R.string.settings_app_tab_label))
        // Version name and, in brackets, version code.
        assertEquals("1.0 (1)", Host.text("appVersion"))
        Host.click("privacyPolicy")
        // The privacy link goes to another app, so it is the newest intent in Host.outside.
        assertEquals(Host.string(R.string.about_privacy_policy_url_na), Host.outside.last().data.toString())
    }
}
