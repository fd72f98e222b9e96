/*
 * Maps horizontal swipes on a view to its step buttons: a left swipe presses buttonNext and a
 * right swipe presses backButton. The press happens only when the button exists in the view and is
 * enabled, so a swipe cannot get past a disabled Next.
 */
package com.garbelia.connect.fragments.account_creation

import android.content.Context
import android.view.View
import com.garbelia.connect.R
import com.garbelia.connect.util.OnSwipeTouchListener

internal class AccountCreationSwipeListener(private val view: View, context: Context) : OnSwipeTouchListener(context) {
    override fun onSwipeLeft() {
        pressIfEnabled(R.id.buttonNext)
    }

    override fun onSwipeRight() {
        pressIfEnabled(R.id.backButton)
    }

    private fun pressIfEnabled(id: Int) {
        view.findViewById<View>(id)?.apply { if (isEnabled) performClick() }
    }
}
