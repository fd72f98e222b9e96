/*
 * Helpers for fragments: hiding a waves view while the soft keyboard seems open, navigation that
 * swallows failures instead of throwing, and showing or hiding the soft keyboard. Navigation goes
 * through findNavControllerSafely, which turns a missing controller into null so the navigate call
 * is skipped. The extension and plain forms of navigateSafely and closeSoftKeyboard share one
 * implementation.
 */
package com.garbelia.connect.util

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.findFragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.garbelia.connect.R

/**
 * Share of the root view height assumed to be taken by system bars; a hidden area up to this size
 * is not treated as a keyboard.
 */
private const val SystemElementsScreenSpaceRatio: Double = 0.15

fun hideWavesWhileSoftKeyboardOpen(view: View) {
    // Runs on every global layout pass, so the hidden height is checked again each time the window
    // resizes.
    view.viewTreeObserver.addOnGlobalLayoutListener {
        val visibleBounds = Rect()
        view.getWindowVisibleDisplayFrame(visibleBounds)

        val displayHeight = view.rootView.height
        // Example: root height 2000 px and visible bottom 1100 give 900 px hidden, above the 300
        // px cutoff, so the waves are hidden; with bottom 1900 only 100 px are hidden and the
        // waves show.
        val offScreenHeight = displayHeight - visibleBounds.bottom.toDouble()
        val systemElementsCutoff = displayHeight * SystemElementsScreenSpaceRatio
        val softKeyboardHeight = offScreenHeight

        // A hidden area larger than the system bars is taken to be the soft keyboard
        view.findViewById<View>(R.id.waves).visibility =
            if (softKeyboardHeight > systemElementsCutoff) View.GONE else View.VISIBLE
    }
}

/**
 * NavHostFragment.findNavController throws when no NavController is found for the fragment; every
 * exception here is mapped to null.
 */
fun findNavControllerSafely(fragment: Fragment): NavController? =
    try {
        NavHostFragment.findNavController(fragment)
    } catch (_: Exception) {
        null
    }

/**
 * Does nothing when no controller is found or navigate rejects the destination.
 */
fun Fragment.navigateSafely(destination: Int) {
    try {
        findNavControllerSafely(this)?.navigate(destination)
    } catch (_: IllegalArgumentException) {
        // Navigation that can't be performed from the current state is ignored.
    }
}

fun Fragment.navigateSafely(destination: Int, bundle: Bundle) {
    try {
        findNavControllerSafely(this)?.navigate(destination, bundle)
    } catch (_: IllegalArgumentException) {
        // Navigation that can't be performed from the current state is ignored.
    }
}

// The same navigation in the plain form; JVM names differ from the extensions' own.
@JvmName("navigateSafelyFrom")
fun navigateSafely(fragment: Fragment, destination: Int) = fragment.navigateSafely(destination)

@JvmName("navigateSafelyFrom")
fun navigateSafely(fragment: Fragment, destination: Int, bundle: Bundle) = fragment.navigateSafely(destination, bundle)

fun showSoftKeyboard(focusedView: View) {
    // findFragment throws if the view is not inside a fragment; a fragment with no activity skips
    // the request.
    val activity: FragmentActivity? = focusedView.findFragment<Fragment>().activity
    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
        ?.showSoftInput(focusedView, 0)
}

/**
 * The window token comes from the fragment's root view, so the fragment's view must exist for a
 * token to be passed.
 */
fun closeSoftKeyboard(fragment: Fragment) {
    (fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
        ?.hideSoftInputFromWindow(fragment.view?.rootView?.windowToken, 0)
}

@JvmName("closeSoftKeyboardOf")
fun Fragment.closeSoftKeyboard() = closeSoftKeyboard(this)
