package com.garbelia.connect.fragments.device_setup

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
 * TextWatcher that disables the given view when the text is empty.
 */
class DisableViewWhenEmptyWatcher(
	private val view: View
) : TextWatcher{
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

	override fun afterTextChanged(s: Editable?) {
		// Enabled only while at least one character is present. Deleting the last character
		// disables it again.
		view.isEnabled = s!!.isNotEmpty()
	}
}
