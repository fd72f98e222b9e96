package com.garbelia.connect

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import com.garbelia.connect.model.GarbeliaUserModel
import com.garbelia.connect.presentation.GarbeliaToast

/**
 * This class serves as the entry point via deep linking for opening the app at locations other
 * than the default entry, which is the splash loading screen. It handles routing the intent
 * to the appropriate activity depending on the extracted deep link host.
 */
class OpenUrlActivity : Activity() {

    companion object {
        /**
         * The special sub-URI for accessing the onboarding survey.
         */
        const val TAKE_ONBOARDING_SURVEY = "take_onboarding_survey"

        /**
         * The special sub-URI for setting the working water goal. Opens the main activity with
         * this shortcut.
         */
        const val SET_WORKING_WATER_GOAL = "set_working_water_goal"

        /**
         * The special sub-URI for setting the drinking water goal. Opens the main activity with
         * this shortcut.
         */
        const val SET_DRINKING_WATER_GOAL = "set_drinking_water_goal"

        /**
         * The special sub-URI used by Ayla to handle user new user account confirmation.
         */
        const val CONFIRM_SIGN_UP = "user_sign_up_token"

        /**
         * The special sub-URI used by Ayla to handle sending a reset password link.
         */
        const val RESET_PASSWORD = "user_reset_password_token"

        /**
         * The URI passed in via deep linking for account management.
         */
        @JvmField
        var uri: Uri? = null
    }

    /**
     * Handles extracting the URI to route from the intent, routing to the desired intent, and
     * closing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This app does not support landscape mode.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Routing happens only for a browsable intent whose scheme is "culliganconnect"; only that
        // branch starts another activity and finishes this one.
        if ((intent.hasCategory(Intent.CATEGORY_BROWSABLE) && intent?.scheme == "culliganconnect")) {
            // Extract the URI from the intent and start the appropriate activity based on it.
            startActivity(getIntentForUri(intent.data))
            // Close this activity after routing to the appropriate intent.
            finish()
        }
    }

    /**
     * Maps a deep link Uri to an intent based on the Uri host. Also handles displaying an error 
     * message if routing fails.
     * @param uri - The deep link Uri
     * @return The routed intent
     */
    private fun getIntentForUri(uri: Uri?): Intent {
        // The host alone picks the route. A null URI or a URI without a host, as well as an
        // unknown host, reaches the error toast and the login-state fallback below.
        when (uri?.host) {
            null -> Unit
            // The three goal and survey hosts open MainActivity with the host as a shortcut; the
            // two token hosts open LoginActivity.
            TAKE_ONBOARDING_SURVEY -> return buildOnboardingLinkActivity(uri)
            SET_WORKING_WATER_GOAL -> return buildOnboardingLinkActivity(uri)
            CONFIRM_SIGN_UP -> return buildAylaAccountManagementActivity(uri)
            RESET_PASSWORD -> return buildAylaAccountManagementActivity(uri)
            SET_DRINKING_WATER_GOAL -> return buildOnboardingLinkActivity(uri)
        }

        // The link could not be resolved to one of our intents. Error.
        GarbeliaToast.show(this, getString(R.string.error_open_uri))

        // The fallback option is to route to the appropriate screen based on login state.
        // This is the same screen that would be loaded by default if this deep link did not exist.
        return if (GarbeliaUserModel.currentUser != null) {
            // A signed-in user lands on MainActivity, otherwise LoginActivity.
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
    }

    /**
     * Builds the intent for handling account management tasks through the Ayla SDK from the login 
     * activity.
     * @param uri - The deep link uri containing the token/content to decode
     * @return The intent to route
     */
    private fun buildAylaAccountManagementActivity(uri: Uri?): Intent {
        // The URI is kept in the companion so that it outlives this activity, which finishes right
        // after routing. It is only written here and keeps its value until the next account link
        // replaces it.
        OpenUrlActivity.uri = uri
        return Intent(this, LoginActivity::class.java).apply {
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
            flags = flags or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
    }

    /**
     * Builds the intent to load for opening the onboarding survey form.
     * @param uri - The deep link uri containing the shortcut name
     * @return The intent to route
     */
    private fun buildOnboardingLinkActivity(uri: Uri?): Intent {
        return Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes the existing task, so MainActivity starts as its
            // new root.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Extract the shortcut name from the URI and attach it to the intent.
            putExtra("Shortcut", uri!!.host)
        }
    }
}
