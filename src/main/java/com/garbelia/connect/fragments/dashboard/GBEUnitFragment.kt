/*
 * Shows the dashboard status screen for a GBE softener, created from a device DSN stored in its
 * arguments. Its bottom menu is a GBEBottomMenuFragment built from device, and the `!!` throws if
 * device is null at that point.
 */
package com.garbelia.connect.fragments.dashboard

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice

class GBEUnitFragment : UnitStatusFragment() {

    override fun bottomMenuFragment(): DialogFragment {
        return GBEBottomMenuFragment.newInstance(device!!)
    }

    override fun unitTypeContentDescriptionResource(): Int {
        return R.string.garbelia_softener_system_designator
    }

    companion object {
        fun newInstance(deviceDSN: String): GBEUnitFragment {
            return GBEUnitFragment().apply {
                arguments = bundleOf(deviceDsnKey to deviceDSN)
            }
        }
    }
}
