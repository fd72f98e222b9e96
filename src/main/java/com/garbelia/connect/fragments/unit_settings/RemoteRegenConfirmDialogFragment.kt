package com.garbelia.connect.fragments.unit_settings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.R

/**
 * Asks the user to confirm a remote regeneration. OK runs the action given to the constructor;
 * Cancel only closes the dialog. The dialog can't be dismissed by back or an outside tap.
 */
class RemoteRegenConfirmDialogFragment() : DialogFragment() {
    /**
     * Kept in a field, so a dialog the framework re-creates through the no-arg constructor has no
     * action: its OK then only closes it, and nothing is sent.
     */
    private var onConfirmAction: Runnable? = null

    constructor(onConfirmAction: Runnable) : this() {
        this.onConfirmAction = onConfirmAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setIcon(R.drawable.ic_icon_warning)
            .setTitle(R.string.remote_regen_toolbar_title)
            .setMessage(R.string.remote_regen_now_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirmAction?.run() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> dismiss() }
            .create()
}
