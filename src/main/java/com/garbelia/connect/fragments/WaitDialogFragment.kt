/*
 * Provides a blocking progress dialog that the user can't dismiss. It is an alert with an
 * indeterminate spinner, a title that falls back to a default please-wait string, and an optional
 * message. Both texts are read from the fragment's arguments.
 */
package com.garbelia.connect.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.R

private const val ARG_TITLE = "ARG_TITLE"
private const val ARG_MESSAGE = "ARG_MESSAGE"

/**
 * A dialog that shows a spinner while the app waits; it can't be cancelled by the user.
 */
class WaitDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is set on the fragment, which applies it to its dialog, so back presses and outside
        // taps don't close it.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(arguments?.getString(ARG_TITLE) ?: getString(R.string.please_wait))
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setView(ProgressBar(requireContext()).apply { isIndeterminate = true })
            .create()
    }

    companion object {
        /**
         * Either text may be null: a null title shows the default, and a null message shows no
         * message.
         */
        fun newInstance(title: String?, message: String?) = WaitDialogFragment().apply {
            arguments = bundleOf(ARG_TITLE to title, ARG_MESSAGE to message)
        }
    }
}
