package com.garbelia.connect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garbelia.connect.R
import com.garbelia.connect.fragments.MainActivityDelegateFragment

/**
 * Last item in the dashboard's "Your Units" list, to tell the user they can add units.
 *
 * Presents 'add unit' button to launch additional part of the onboarding flow.
 */
class AddUnitFragment : MainActivityDelegateFragment() {
    /**
     * Inflates the view and hooks up the button used to add a new device.
     *
     * @param inflater Creates the frame
     * @param container Parent view to use
     * @param savedInstanceState Retrieves the current state of the instance.
     * @return Returns the inflated view holding the "add unit" button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_dashboard_add_unit, container, false)
        // activityDelegate is null while the fragment is detached, so a tap then does nothing.
        view.findViewById<Button>(R.id.add_button).setOnClickListener {
            // pass through to the main delegate
            activityDelegate?.startConnectionProcess()
        }
        return view
    }
}
