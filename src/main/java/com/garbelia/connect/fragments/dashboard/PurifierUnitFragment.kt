package com.garbelia.connect.fragments.dashboard

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.R

/**
 * Dashboard row for a purifier. Its settings button opens PurifierBottomMenuFragment.
 */
class PurifierUnitFragment : UnitStatusFragment() {
    companion object {
        fun newInstance( deviceDSN: String): PurifierUnitFragment {
            val fragment = PurifierUnitFragment()
            fragment.arguments = bundleOf(fragment.deviceDsnKey to deviceDSN)

            return fragment
        }
    }


    override fun bottomMenuFragment(): DialogFragment {
        // Throws if no device was resolved for the stored DSN; the settings button asks only
        // when there is one.
        return PurifierBottomMenuFragment.newInstance(device!!)
    }

    override fun unitTypeContentDescriptionResource(): Int {
        return R.string.garbelia_purifier_system_designator
    }
}
