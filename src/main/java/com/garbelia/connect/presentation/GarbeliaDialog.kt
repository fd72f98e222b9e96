/*
 * Shows app-styled alert dialogs through static overloads. Resource-id overloads turn ids into
 * strings, treating 0 as absent. Every path goes through builderFactory, which sets the title, the
 * message, a non-cancelable flag and a positive button. A single shared dialog reference lets
 * isShowing drop any new dialog while one is visible. showWithInput also adds a numeric text
 * field, a centered custom title and colored buttons, and hands the typed text to a callback when
 * the positive button is tapped.
 */
package com.garbelia.connect.presentation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garbelia.connect.R
import com.garbelia.connect.util.screenDpToPx
import kotlin.jvm.JvmStatic

/**
 * A wrapper for the alert dialog to allow it to be customized.
 */
class GarbeliaDialog {
    companion object {
        /**
         * Only one dialog is tracked. While it is showing, later show calls are dropped without
         * notice. One left on an activity that has since been destroyed no longer counts.
         */
        private var dialog: AlertDialog? = null

        /**
         * Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity is reached. A
         * dialog whose activity was destroyed then reads as not showing, so a new dialog may
         * replace it.
         */
        private fun isShowing(): Boolean {
            var context = dialog?.context
            while (context is ContextWrapper && context !is Activity) context = context.baseContext
            return dialog?.isShowing == true && (context as? Activity)?.isDestroyed != true
        }
        @JvmStatic
        fun showWarning(context: Context, messageId: Int) {
            showWarning(context, null, context.getString(messageId))
        }

        @JvmStatic
        fun showWarning(context: Context, titleId: Int, messageId: Int) {
            showWarning(context, context.getString(titleId), context.getString(messageId))
        }

        /**
         * The warning form adds an icon and keeps only the default positive button.
         */
        @JvmStatic
        fun showWarning(context: Context, title: String?, message: String?) {
            builderFactory(context, title, message, null).let {
                it.setIcon(R.drawable.ic_icon_warning)
                createAndShow(it)
            }
        }

        @JvmStatic
        fun show(context: Context, messageId: Int) {
            // A title id of 0 means no title.
            show(context, 0, messageId)
        }

        @JvmStatic
        fun show(context: Context, titleId: Int, messageId: Int) {
            // Zero ids give the default OK text and no negative button.
            show(context, titleId, messageId, 0, null, 0, null)
        }

        @JvmStatic
        fun show(context: Context, message: String?) {
            createAndShow(builderFactory(context, null, message, null))
        }

        @JvmStatic
        fun show(context: Context, titleId: Int, messageId: Int, positiveTextId: Int, onPositiveClick: DialogInterface.OnClickListener?, negativeTextId: Int, onNegativeClick: DialogInterface.OnClickListener?) {
            // A zero id stands for an absent string and is never looked up.
            val title = if (titleId != 0) context.getString(titleId) else null
            val message = if (messageId != 0) context.getString(messageId) else null
            val positive = if (positiveTextId != 0) context.getString(positiveTextId) else null
            val negative = if (negativeTextId != 0) context.getString(negativeTextId) else null
            show(context, title, message, positive, onPositiveClick, negative, onNegativeClick)
        }

        @JvmStatic
        fun show(context: Context, title: String?, message: String?, positiveText: String?, onPositiveClick: DialogInterface.OnClickListener? = null, negativeText: String?) {
            show(context, title, message, positiveText, onPositiveClick, negativeText, null)
        }

        @JvmStatic
        fun show(context: Context, title: String?, message: String?, positiveText: String?, onPositiveClick: DialogInterface.OnClickListener? = null, negativeText: String?, onNegativeClick: DialogInterface.OnClickListener? = null) {
            // A negative button is added only when negativeText is non-null; a missing listener is
            // replaced by one that does nothing.
            builderFactory(context, title, message, positiveText, onPositiveClick).let { builder ->
                negativeText?.let { negativeText ->
                    builder.setNegativeButton(negativeText, onNegativeClick ?: DialogInterface.OnClickListener { _, _ -> /* Empty on click */ })
                }
                createAndShow(builder)
            }
        }

        // showWithInput() is a variant of show() that includes an input field alongside
        // the message, for getting short values from a user.
        @JvmStatic
        fun showWithInput(context: Context, title: String?, message: String?, hint: String?, value: String?, positiveText: String?, onAcceptInput: GarbeliaAlertDialogInputInterface? = null) {
            // The check comes before any views are built, so a call made while another dialog is
            // showing has no effect.
            if (isShowing()) {
                return
            }
            createInput(context, value, hint).let {
                // Caps the field at 10 characters; createInput already limits input to numbers
                // with a decimal point.
                it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))

                // The callback reads the field when the button is tapped, so it receives the text
                // as typed at that moment.
                val builder = builderFactory(context, title, message, positiveText) { dlg: DialogInterface, which: Int ->
                    onAcceptInput?.acceptedInput(it.text.toString())
                }
                val noText = context.getString(R.string.button_cancel)
                builder.setNegativeButton(noText) { _: DialogInterface?, _: Int -> }
                builder.setCustomTitle(createTitle(context, title))
                // Storing the dialog in the shared field makes later show calls see it as showing.
                dialog = builder.create()
                val window = dialog!!.window
                window?.setBackgroundDrawableResource(R.drawable.cul_white_bg)
                // getButton and the message view are only available once the dialog is shown, so
                // styling waits for the show callback.
                dialog!!.setOnShowListener {
                    val color = context.resources.getColor(R.color.azure_radiance, null)
                    dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
                    dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
                    dialog!!.findViewById<TextView>(android.R.id.message)!!.let {
                        it.gravity = Gravity.CENTER
                        it.textSize = 13f
                    }
                }
                // Insets are given in dp and converted to px: 20 on the left, top and right, and
                // 24 at the bottom.
                dialog!!.setView(it, screenDpToPx(20f), screenDpToPx(20f), screenDpToPx(20f), screenDpToPx(24f))
                dialog!!.show()
            }
        }

        /**
         * Every dialog is non-cancelable, so back presses and outside touches do not dismiss it,
         * and it always has a positive button that falls back to the ok_button text.
         */
        private fun builderFactory(context: Context, title: String?, message: String?, positiveText: String?, onPositiveClick: DialogInterface.OnClickListener? = null): AlertDialog.Builder {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveText
                            ?: context.getString(R.string.ok_button), onPositiveClick
                            ?: DialogInterface.OnClickListener { _, _ -> /* Empty on click */ })
            return builder
        }

        private fun createAndShow(builder: AlertDialog.Builder) {
            // A builder passed in while a dialog is showing is dropped, not queued.
            if (!isShowing()) {
                dialog = builder.create()
                dialog!!.show()
            }
        }

        /**
         * The text and the hint may be null, which leaves the field empty or without a hint.
         */
        private fun createInput(context: Context, text: String?, hint: String?): EditText {
            return EditText(context).apply {
                setBackgroundResource(R.drawable.cul_edit_text_bg)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                this.hint = hint
                setText(text)
            }
        }


        /**
         * This view replaces the plain title that builderFactory set.
         */
        private fun createTitle(context: Context, title: String?): TextView {
            return TextView(context).apply {
                text = title
                val topPadding = screenDpToPx(19f)
                setPadding(0, topPadding, 0, screenDpToPx(10f))
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                textSize = 17f
            }
        }
    }
}
