/*
 * Offers a one-time prompt asking the user to review the app, send feedback by email, or dismiss
 * it, and schedules that prompt to appear one second after it is requested.
 * startTimerToShowReviewPrompt builds a dialog, checks shouldShowDialog and, if no prompt is
 * already pending, arms a shared Timer whose task shows the dialog through the given
 * FragmentManager. cancelReviewPrompt drops a pending show. Building the dialog records in
 * AppSettingsModel that the prompt was shown, so later checks return false. Each button launches
 * an intent or dismisses the dialog, then logs a Firebase event.
 */
package com.garbelia.connect.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.garbelia.connect.R
import com.garbelia.connect.model.AppSettingsModel
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.presentation.GarbeliaToast

import java.time.LocalDateTime
import java.util.Timer
import java.util.TimerTask

class GarbeliaReviewPromptDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(activity)
        val listener =  { _: DialogInterface, number: Int ->
            when (number) {
                DialogInterface.BUTTON_POSITIVE -> appReviewButtonClick()
                DialogInterface.BUTTON_NEUTRAL -> dismissButtonClick()
                DialogInterface.BUTTON_NEGATIVE -> feedbackButtonClick()
            }
        }

        // The same index picks both the title and the message, so both string arrays need more
        // than messageIndex entries or the lookup throws ArrayIndexOutOfBoundsException.
        val messageIndex = GarbeliaDataModel.instance.garbeliaConfig.reviewPromptTextOption()
        builder.setTitle(resources.getStringArray(R.array.review_prompt_title)[messageIndex])
            .setMessage(resources.getStringArray(R.array.review_prompt_message)[messageIndex])
            .setPositiveButton(R.string.review_prompt_positive_option, listener)
            .setNeutralButton(R.string.review_prompt_dismiss_option, listener)
            .setNegativeButton(R.string.review_prompt_negative_option, listener)
            .setIcon(R.drawable.cullie_round_icon)

        // This is recorded when the dialog is built, before any button is pressed, so the prompt
        // counts as shown whichever button is chosen or if none is.
        AppSettingsModel.instance.setPromptForReviewShown()
        val dlg = builder.create()

        return dlg
    }

    /**
     * For example, with the prompt not yet shown and devices present but no recorded first
     * connection, the result is true; a first connection eight days ago also gives true, while one
     * three days ago gives false.
     */
    fun shouldShowDialog(): Boolean {
        val promptAlreadyShown = AppSettingsModel.instance.getPromptForReviewShown()
        val firstDeviceConnectedTime = AppSettingsModel.instance.getFirstDeviceConnected()
        val gotFirstDeviceConnected = GarbeliaDataModel.instance.garbeliaDevices.any() && firstDeviceConnectedTime == null
        val ageLimit = LocalDateTime.now().minusDays(7)
        val anyDeviceOlderThanSevenDays = firstDeviceConnectedTime != null && firstDeviceConnectedTime!!.isBefore(ageLimit)

        // only show if the review prompt hasn't been shown yet, and either we have a device
        // without a recorded first connection time or the first device was connected over seven days ago
        return !promptAlreadyShown && (gotFirstDeviceConnected || anyDeviceOlderThanSevenDays)
    }

    private fun appReviewButtonClick() {
        // Open the Play Store app, falling back to the store web page if it can't be resolved
        val uri = Uri.parse("market://details?id=com.garbelia.connect")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )

        var intent = goToMarket
        // The web page is used when no installed app handles the market scheme, and also when the
        // fragment has no activity, because let then yields null.
        if (activity?.let { intent.resolveActivity(it.packageManager) } == null) {
            intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.garbelia.connect"))
        }
        startActivity(intent)

        FirebaseFunctions.instance.logEvent("Review_AppStoreReview", null)
    }

    private fun feedbackButtonClick() {
        val address = arrayOf(getString(R.string.review_prompt_feedback_email_address))
        val subject = getString(R.string.review_prompt_feedback_email_subject)

        val feedbackIntent = Intent(Intent.ACTION_SEND)
        feedbackIntent.type = "plain/text"
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, address)
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, subject)

        try {
            startActivity(feedbackIntent)
        } catch (error: ActivityNotFoundException) {
            // Without an email client, a toast is shown instead, and the feedback event below is
            // still logged.
            GarbeliaToast.show(context, getString(R.string.sys_setup_no_email_clients))
        }

        FirebaseFunctions.instance.logEvent("Review_SendFeedback", null)
    }

    private fun dismissButtonClick() {
        dismiss()

        FirebaseFunctions.instance.logEvent("Review_Dismiss", null)
    }
}

/**
 * Shared by both top-level functions, which are synchronized; a non-null value means a show is
 * already scheduled, which blocks a second one.
 */
private var reviewPromptTimer: Timer? = null

@Synchronized
fun startTimerToShowReviewPrompt(childFragmentManager: FragmentManager) {
    val reviewPrompt = GarbeliaReviewPromptDialog()

    if (reviewPromptTimer == null && reviewPrompt.shouldShowDialog()) {
        val timer = Timer()
        reviewPromptTimer = timer
        // The task runs once on the Timer's own thread after 1000 ms; clearing reviewPromptTimer
        // allows later scheduling, and cancel ends that timer's thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    reviewPrompt.show(childFragmentManager, "reviewPrompt")
                } catch (error: IllegalStateException) {
                    // Show can throw this exception.
                }
                reviewPromptTimer = null
                timer.cancel()
            }
        }, 1000)
    }
}

@Synchronized
fun cancelReviewPrompt() {
    // Cancelling before the second has passed means the dialog is never shown, and the prompt is
    // not recorded as shown.
    reviewPromptTimer?.let {
        it.cancel()
        reviewPromptTimer = null
    }
}
