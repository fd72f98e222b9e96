/*
 * Status card for a softener unit whose type icon stays hidden until the device has a unit_type
 * property, then shows the matching icon; its menu is a GBXBottomMenuFragment for the same device.
 */
package com.garbelia.connect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.R

class GBXUnitFragment : UnitStatusFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = super.onCreateView(inflater, container, savedInstanceState)!!
        val iconView = view.findViewById<ImageView>(R.id.icon)
        // INVISIBLE keeps the icon's space in the layout, so the card does not shift when the icon
        // appears.
        iconView.visibility = View.INVISIBLE

        return view
    }


    override fun onPropertyUpdated() {
        super.onPropertyUpdated()
        // A local copy lets the null check smart-cast the device for the calls below.
        val device = device
        if (device != null && device.hasProperty("unit_type")) {
            // Updates can arrive while no view exists; the safe calls then do nothing.
            val iconView = view?.findViewById<ImageView>(R.id.icon)
            iconView?.setImageResource(getDeviceTypeIconResource(device))
            iconView?.visibility = View.VISIBLE
        }
    }


    override fun bottomMenuFragment(): DialogFragment {
        // A device must be loaded before the menu is requested, or this throws.
        return GBXBottomMenuFragment.newInstance(device!!)
    }

    @StringRes
    override fun unitTypeContentDescriptionResource(): Int {
        return R.string.garbelia_softener_system_designator
    }


    companion object {
        fun newInstance(deviceDSN: String) = GBXUnitFragment().apply {
            arguments = bundleOf(deviceDsnKey to deviceDSN)
        }
    }
}
