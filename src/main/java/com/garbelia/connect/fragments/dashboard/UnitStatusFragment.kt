/*
 * Base class for one device row on the dashboard, with subclasses supplying the settings dialog
 * and the icon's description string. onCreateView fills in the icon, the name, the taps and the
 * view tag only when a device is present; the settings button is wired either way but does nothing
 * without a device. onPropertyUpdated redraws the status part once the device reports it is
 * loaded. Errors take precedence over warnings when choosing the icon.
 */
package com.garbelia.connect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garbelia.connect.R
import com.garbelia.connect.fragments.DevicePropertyWatcherFragment
import com.garbelia.connect.fragments.UnitNotificationListFragment
import com.garbelia.connect.util.inTestMode

abstract class UnitStatusFragment : DevicePropertyWatcherFragment() {
    protected abstract fun bottomMenuFragment(): DialogFragment
    protected abstract fun unitTypeContentDescriptionResource(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard_unit_status, container, false)

        (device)?.apply unit@{
            view.findViewById<ImageView>(R.id.icon).apply {
                // this@unit is the device, because inside the ImageView's apply block `this` is
                // the ImageView.
                setImageResource(getDeviceTypeIconResource(this@unit))
                contentDescription = resources.getString(unitTypeContentDescriptionResource())
            }

            view.findViewById<TextView>(R.id.unitName).apply {
                text = name
            }

            view.findViewById<View>(R.id.mainClickableArea).setOnClickListener {
                // Inside this listener, `this` is still the device received by apply, not the
                // clicked view.
                showUnitDashboard(this)
            }

            if (inTestMode()) {
                // The long press passes true and is attached only in test mode.
                view.findViewById<View>(R.id.mainClickableArea).setOnLongClickListener {
                    showUnitDashboard(this, true)
                    true
                }
            }

            view.findViewById<ImageView>(R.id.errorStateIcon).setOnClickListener {
                pushFragment(UnitNotificationListFragment.newInstance(this))
            }

            // Tagging the row view with the DSN lets it be matched to its device later.
            view.tag = dsn
        }

        view.findViewById<ImageButton>(R.id.settings_button).apply {
            setOnClickListener {
                // A new dialog instance is created on every tap, once the row's device is known.
                if (device != null) bottomMenuFragment().show(parentFragmentManager, null)
            }
        }

        return view
    }

    override fun onPropertyUpdated() {
        // The local copy lets the null check smart-cast for the rest of the method.
        val device = device
        if (device != null && device.isDeviceLoaded) {
            val hasErrors = device.errors.isNotEmpty()
            // hasWarnings also covers errors, so one flag drives the visibility of both icons and
            // hasErrors only picks the image. For example, 1 error and 0 warnings gives
            // hasWarnings true and error_button.
            val hasWarnings = hasErrors || device.warnings.isNotEmpty()

            view?.findViewById<ProgressBar>(R.id.uninitializedPlaceholder)?.apply {
                // The spinner is only ever hidden here, never shown again.
                visibility = View.GONE
            }

            view?.findViewById<View>(R.id.normalStateIcon)?.apply {
                visibility = if (hasWarnings) View.GONE else View.VISIBLE
            }

            view?.findViewById<View>(R.id.mainClickableArea)?.apply {
                // The clickable area loses its left-rounded background whenever the warning or
                // error icon is visible.
                setBackgroundResource(
                    if (hasWarnings)
                        R.drawable.container_button_transparent_unrounded
                    else
                        R.drawable.container_button_transparent_left_rounded
                )
            }

            view?.findViewById<ImageView>(R.id.errorStateIcon)?.apply {
                visibility = if (hasWarnings) View.VISIBLE else View.GONE

                if (hasWarnings) {
                    setImageResource(if (hasErrors) R.drawable.error_button else R.drawable.warning_button)
                    // The qualifier picks the fragment's resources rather than those of the
                    // ImageView receiver.
                    contentDescription = this@UnitStatusFragment.resources.getString(if (hasErrors) R.string.error_state_description else R.string.warning_state_description)
                }
            }
        }
    }
}
