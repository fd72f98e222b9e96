package com.garbelia.connect.fragments

import android.content.Context
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.MainActivityDelegate

/**
 * Base dialog fragment that keeps the host activity as its MainActivityDelegate while attached.
 */
open class GarbeliaDialogFragment : DialogFragment() {
    protected var activityDelegate: MainActivityDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activityDelegate = context as? MainActivityDelegate
    }

    override fun onDetach() {
        super.onDetach()
        activityDelegate = null
    }
}
