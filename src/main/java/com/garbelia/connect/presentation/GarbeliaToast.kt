/*
 * Shows centered long toasts, one at a time: the shared toast is cancelled before the next one is
 * made. Calls go through a replaceable instance whose showToast can be overridden, and null or
 * empty messages are skipped.
 */
package com.garbelia.connect.presentation

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import kotlin.jvm.JvmStatic

// Use Toast but only show one at a time
open class GarbeliaToast {
    protected open fun showToast(context: Context, message: String?) {
        if (TextUtils.isEmpty(message)) {
            return
        }
        // Cancelling first makes a new message replace the current one at once.
        toast?.cancel()
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        toast?.setGravity(Gravity.CENTER, 0, 0)
        toast?.show()
    }

    companion object {
        private var toast: Toast? = null
        /**
         * Replacing this instance reroutes every static show call to its showToast.
         */
        var instance: GarbeliaToast = GarbeliaToast()
        @JvmStatic
        fun show(context: Context?, messageId: Int) {
            // Without a context (a detached fragment) no toast is shown.
            instance.showToast(context ?: return, context.getString(messageId))
        }

        @JvmStatic
        fun show(context: Context?, message: String?) {
            // A null context returns before anything is shown.
            instance.showToast(context ?: return, message)
        }
    }
}
