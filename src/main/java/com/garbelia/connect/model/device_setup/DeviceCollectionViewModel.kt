/*
 * Builds the list of device types offered for setup, filtered by backend. The full catalogue in
 * allDevices is filtered once, when the object is created, against googleDevices or aylaDevices,
 * depending on CloudProviderUtil's isGoogleBackend flag. A click is passed through
 * deviceWasClicked to whatever onDeviceClicked callback the caller has set. The companion's
 * deviceHasInstructions answers from the same catalogue, so it needs no instance.
 */
package com.garbelia.connect.model.device_setup

import com.garbelia.connect.CloudProviderUtil
import com.garbelia.connect.R
import com.garbelia.connect.model.GarbeliaDataModel
import com.garbelia.connect.presentation.DeviceDescriptionModel

class DeviceCollectionViewModel {
    /**
     * Computed only at construction, so a later change of backend is not seen unless devices is
     * reassigned. The order follows allDevices; on the Google backend, for example, it gives
     * Avenew, Evolife, Unknown.
     */
    var devices: List<DeviceDescriptionModel> = filteredDevices()
    /**
     * Null until the caller sets it, and while it is null deviceWasClicked does nothing.
     */
    var onDeviceClicked: ((GarbeliaDataModel.GarbeliaDeviceType) -> Unit)? = null

    private fun filteredDevices(): List<DeviceDescriptionModel>
    {
        if (CloudProviderUtil.getInstance().isGoogleBackend)
        {
            // Unknown is in both lists, so the "other device" entry is kept on either backend.
            return allDevices.filter { googleDevices.contains(it.deviceType) }
        }

        return allDevices.filter { aylaDevices.contains(it.deviceType) }
    }

    fun deviceWasClicked(deviceType: GarbeliaDataModel.GarbeliaDeviceType)
    {
        onDeviceClicked?.invoke(deviceType)
    }

    companion object {
        val googleDevices = listOf(
            GarbeliaDataModel.GarbeliaDeviceType.Evolife,
            GarbeliaDataModel.GarbeliaDeviceType.Avenew,
            GarbeliaDataModel.GarbeliaDeviceType.Unknown
        )

        val aylaDevices = listOf(
            GarbeliaDataModel.GarbeliaDeviceType.Aquasential,
            GarbeliaDataModel.GarbeliaDeviceType.ClearLink,
            GarbeliaDataModel.GarbeliaDeviceType.SmartHE,
            GarbeliaDataModel.GarbeliaDeviceType.Unknown
        )

        /**
         * Each entry pairs a device type with a name string, a description string and an image.
         * This order is the order that filteredDevices keeps.
         */
        val allDevices = listOf(
            DeviceDescriptionModel(
                GarbeliaDataModel.GarbeliaDeviceType.SmartHE,
                R.string.default_gbx_device_name,
                R.string.device_setup_device_select_type_softener_or_filter,
                R.drawable.system_headshot_smart_he
            ),

            DeviceDescriptionModel(
                GarbeliaDataModel.GarbeliaDeviceType.Avenew,
                R.string.default_avenew_device_name,
                R.string.device_setup_device_select_type_softener_or_filter,
                R.drawable.system_headshot_avenew
            ),

            DeviceDescriptionModel(
                GarbeliaDataModel.GarbeliaDeviceType.Evolife,
                R.string.default_evolife_device_name,
                R.string.device_setup_device_select_type_softener_or_filter,
                R.drawable.system_headshot_evolife
            ),

            DeviceDescriptionModel(
                GarbeliaDataModel.GarbeliaDeviceType.ClearLink,
                R.string.default_clearlink_device_name,
                R.string.device_setup_device_select_type_ro_filter_accessory,
                R.drawable.system_headshot_clearlink
            ),

            DeviceDescriptionModel(
                GarbeliaDataModel.GarbeliaDeviceType.Aquasential,
                R.string.default_sro_device_name,
                R.string.device_setup_device_select_type_under_sink_ro,
                R.drawable.system_headshot_aquasential
            ),

            DeviceDescriptionModel(
                GarbeliaDataModel.GarbeliaDeviceType.Unknown,
                R.string.device_setup_other_device_title,
                R.string.device_setup_other_device_description,
                R.drawable.system_headshot_other
            )
        )

        fun deviceHasInstructions(deviceType: GarbeliaDataModel.GarbeliaDeviceType?): Boolean {
            // Unknown is in allDevices, so it has to be rejected here explicitly. A null type
            // matches no entry and also gives false.
            if (deviceType == GarbeliaDataModel.GarbeliaDeviceType.Unknown) return false
            return allDevices.any { it.deviceType == deviceType }
        }
    }
}
