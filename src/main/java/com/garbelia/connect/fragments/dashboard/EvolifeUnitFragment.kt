/*
 * Provides a unit status screen for an Evolife device. It supplies the Evolife bottom menu and the
 * softener content description, and newInstance stores the DSN under deviceDsnKey.
 */
package com.garbelia.connect.fragments.dashboard

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.R

class EvolifeUnitFragment : UnitStatusFragment() {
    /**
     * The non-null assertion throws if the device is null when the menu is requested.
     */
    override fun bottomMenuFragment(): DialogFragment = EvolifeBottomMenuFragment.newInstance(device!!)
    override fun unitTypeContentDescriptionResource() = R.string.garbelia_softener_system_designator

    companion object {
        fun newInstance(deviceDSN: String): EvolifeUnitFragment {
            return EvolifeUnitFragment().apply {
                arguments = bundleOf(deviceDsnKey to deviceDSN)
            }
        }
    }
}
