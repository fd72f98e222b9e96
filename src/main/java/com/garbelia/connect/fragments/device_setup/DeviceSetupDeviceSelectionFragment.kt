/*
 * Builds the screen where the user picks which kind of device to set up. The cancel button leaves
 * setup, passing the DeviceList page name. The help panel starts hidden. A fresh
 * DeviceCollectionViewModel is attached to the DeviceCollectionView. When a device type is tapped,
 * it is stored in the activity-scoped DeviceSetupViewModel and sent to the instructions
 * destination as the "deviceType" argument.
 */
package com.garbelia.connect.fragments.device_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.FirebaseConstants
import com.garbelia.connect.R
import com.garbelia.connect.model.device_setup.DeviceCollectionViewModel
import com.garbelia.connect.model.device_setup.DeviceSetupViewModel
import com.garbelia.connect.presentation.DeviceCollectionView
import com.garbelia.connect.util.navigateSafely

class DeviceSetupDeviceSelectionFragment : DeviceSetupFragmentBase()
{
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View
    {
        super.onCreateView(inflater, container, savedInstanceState)

        // Scoped to the hosting activity, so the device type written here is still there for the
        // other setup fragments in that activity.
        val viewModel: DeviceSetupViewModel by activityViewModels()

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_device_setup_device_selection, container, false)

        val cancelButton = rootView.findViewById<ImageButton>(R.id.cancel_button)

        cancelButton.setOnClickListener {
            abortAndReturnToDashboard(FirebaseConstants.DeviceSetupEventPageNames.DeviceList)
        }

        val helpLayout = rootView.findViewById<LinearLayout>(R.id.device_selection_help)

        helpLayout.visibility = View.GONE  // hide the help layout

        // Consume clicks on the help layout
        helpLayout.setOnClickListener {
        }

        // A new collection view model is made on each onCreateView, so nothing it holds survives
        // when the view is recreated.
        val deviceCollectionViewModel = DeviceCollectionViewModel()
        val deviceCollectionView = rootView.findViewById<DeviceCollectionView>(R.id.device_collection_view)

        // The type is saved in the shared model first and also sent as a navigation argument, so
        // the next screen can read it from either place.
        deviceCollectionViewModel.onDeviceClicked = { it ->
            viewModel.currentDeviceType = it
            navigateSafely(this,
                R.id.action_device_setup_instructions,
                bundleOf("deviceType" to it) )
        }

        // The click callback is set before the model is handed to the view.
        deviceCollectionView.addViewModel(deviceCollectionViewModel)
        return rootView
    }
}
