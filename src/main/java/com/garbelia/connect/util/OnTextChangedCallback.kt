/*
 * Runs a callback after the text changes, but only when the new text differs from the text seen at
 * the previous change.
 */
package com.garbelia.connect.util

import android.text.Editable
import android.text.TextWatcher

class OnTextChangedCallback(private val callback: () -> Unit) : TextWatcher {
    private var lastValue: String? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes the string "null"; since lastValue starts as null, the first
        // change always fires.
        val currentValue = s.toString()
        if (currentValue != lastValue) {
            lastValue = currentValue
            callback()
        }
    }
}
