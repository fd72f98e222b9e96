/*
 * Shows and closes a wait dialog held in one file-level field, so at most one tracked dialog
 * exists at a time. Every show overload resolves its strings and ends in the FragmentManager form,
 * which closes the current dialog before showing a new one.
 */
package com.garbelia.connect.presentation

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.garbelia.connect.fragments.WaitDialogFragment

private var dialog: WaitDialogFragment? = null

fun FragmentActivity.WaitDialogShow(@StringRes messageId: Int)
{
    WaitDialogShow(this, null, getString(messageId))
}

fun FragmentActivity.WaitDialogShow(@StringRes titleId: Int, @StringRes messageId: Int)
{
    WaitDialogShow(this, getString(titleId), getString(messageId))
}

// The extensions above in the plain form; JVM names differ from the extensions' own.
@JvmName("WaitDialogShowFor")
fun WaitDialogShow(activity: FragmentActivity, @StringRes messageId: Int) = activity.WaitDialogShow(messageId)

/**
 * An extension compiles to a static method that takes its receiver first, so without the rename
 * these would clash with the extensions' JVM signatures.
 */
@JvmName("WaitDialogShowFor")
fun WaitDialogShow(activity: FragmentActivity, @StringRes titleId: Int, @StringRes messageId: Int) =
    activity.WaitDialogShow(titleId, messageId)

fun WaitDialogShow(activity: FragmentActivity, title: String?, message: String?) {
    WaitDialogShow(activity.supportFragmentManager, title, message)
}

fun WaitDialogShow(fragmentManager: FragmentManager, title: String?, message: String?) {
    WaitDialogClose()

    dialog = WaitDialogFragment.newInstance(title, message)
    dialog!!.show(fragmentManager, "WAIT_DIALOG")
}

fun WaitDialogClose() {
    dialog?.dismiss()
    dialog = null
}
