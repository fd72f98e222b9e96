/*
 * Helpers that hook an EditText's keyboard action: one moves focus to another view, the other
 * clicks a button only if it is enabled. Both return true for every action, consuming it.
 */
package com.garbelia.connect.fragments.account_creation

import android.view.View
import android.widget.EditText

fun inputGoesToNext(input: EditText, destination: View) {
    input.setOnEditorActionListener { _, _, _ ->
        destination.requestFocus()
        return@setOnEditorActionListener true
    }
}

fun inputPressesButton(input: EditText, button: View) {
    input.setOnEditorActionListener { _, _, _ ->
        if (button.isEnabled) button.performClick()
        return@setOnEditorActionListener true
    }
}
