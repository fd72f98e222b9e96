/*
 * Builds the About tab of the account settings screen. It logs a screen event, inflates the
 * settings layout, shows the app version, and opens a region-specific privacy policy URL when the
 * button is tapped. It then either labels or hides the cloud provider row, and always hides the
 * usage-data row and its dividers.
 */
package com.garbelia.connect.fragments.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.garbelia.connect.CloudProviderUtil
import com.garbelia.connect.GarbeliaConnectApplication
import com.garbelia.connect.R
import com.garbelia.connect.model.AppSettingsModel
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.util.isEUBuild

class AppSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        FirebaseFunctions.getInstance().logScreenEvent("AccountSettings-AboutTab")

        val view = inflater.inflate(R.layout.settings_app, container, false)

        (view.findViewById(R.id.appVersion) as TextView).text = GarbeliaConnectApplication.versionString

        // The URL comes from the EU string resource when isEUBuild is true and from the NA
        // resource otherwise. ACTION_VIEW hands it to whichever app handles that URI.
        view.findViewById<Button>(R.id.privacyPolicy).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(if (isEUBuild) getString(R.string.about_privacy_policy_url_eu) else getString(R.string.about_privacy_policy_url_na)))
            )
        }

        // The row is shown only when the toggle flag is set. It names the Google-backed provider
        // when isGoogleBackend is true and the other default name otherwise.
        if (CloudProviderUtil.shouldShowToggle) {
            view.findViewById<TextView>(R.id.cloudProvider).text = requireContext().getText(
                if (CloudProviderUtil.getInstance().isGoogleBackend)
                    R.string.default_evolife_device_name
                else
                    R.string.default_gbx_device_name
            )
        } else {
            view.findViewById<ConstraintLayout>(R.id.cloudProviderLayout).visibility = View.GONE
        }
        // These three views are hidden whichever branch above ran.
        view.findViewById<View>(R.id.shareUsageDataLayout).visibility = View.GONE
        view.findViewById<View>(R.id.sendUsageDataDivider).visibility = View.GONE
        view.findViewById<View>(R.id.endDivider).visibility = View.GONE

        return view
    }

    /**
     * The switch stays disabled while the save runs, so it cannot be flipped again mid-request.
     * Both callbacks re-enable it, and only the failure callback also shows a toast.
     */
    private fun onShareUsageDataChanged(s: Switch, appSettingsModel: AppSettingsModel, button: CompoundButton, b: Boolean) {
        s.isEnabled = false
        appSettingsModel.saveUsageDataPreference(b,
            { // failure
                GarbeliaToast.show(context, getString(R.string.about_update_preference_failed))
                s.isEnabled = true
            },
            {
                s.isEnabled = true
            }
        )
    }
}
