/*
 * Asks the user to confirm removing a unit and, on OK, opens a wait dialog and asks DeviceService
 * to remove the device with one callback for success and one for failure. Both callbacks end in
 * doAfterUnregister, which closes the wait dialog and, only on failure, shows a toast.
 */
package com.garbelia.connect.fragments.settings

import android.app.AlertDialog
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.presentation.GarbeliaToast
import com.garbelia.connect.presentation.WaitDialogClose
import com.garbelia.connect.presentation.WaitDialogShow
import com.garbelia.connect.service.DeviceService
import com.garbelia.connect.util.ThreadWrapper

fun showUnregisterUnitDialog(activity: FragmentActivity, device: GarbeliaDevice) {
    // Ask for confirmation, then unregister this unit.
    AlertDialog.Builder(activity)
        .setIcon(R.drawable.cul_icon_water_drop_blue)
        .setTitle(R.string.garbelia_unregister_confirm_title)
        .setMessage(R.string.garbelia_unregister_confirm_body)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            WaitDialogShow(activity, R.string.garbelia_waiting_unregister_title, R.string.garbelia_waiting_unregister_body)
            // The wait dialog opened just above stays up until one of these callbacks runs
            // doAfterUnregister; nothing else here closes it.
            DeviceService.getInstance().removeDevice(device, { doAfterUnregister(activity, true) }, { doAfterUnregister(activity, false) })
        }
        .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        .create().show()
}

private fun doAfterUnregister(context: Context, success: Boolean) {
    WaitDialogClose()
    if (!success) {
        // The toast is posted to the main thread because nothing here fixes which thread the
        // callback arrives on; success shows nothing beyond closing the wait dialog.
        ThreadWrapper().startTaskOnMainThread {
            GarbeliaToast.show(context, R.string.unregister_failed)
        }
    }
}
