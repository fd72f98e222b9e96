/*
 * Chooses the product manual URL string for the build region and device type and turns it into a
 * Uri, or gives null when the string is blank or no context is given. The EU path prefers a
 * device-specific URL for SmartHE devices when that string is not blank.
 */
package com.garbelia.connect.util

import android.content.Context
import android.net.Uri
import com.garbelia.connect.R
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.model.GarbeliaDataModel

/**
 * Hidden exactly when productManualLink finds no usable URL.
 */
fun shouldHideProductManual(context: Context?, device: GarbeliaDevice): Boolean =
    productManualLink(context, device) == null

fun getEUProductManualLinkString(context: Context?, device: GarbeliaDevice): Int =
    if (
        context != null &&
        device.deviceType == GarbeliaDataModel.GarbeliaDeviceType.SmartHE &&
        context.getString(R.string.help_online_manual_url_eu_gbx).isNotBlank()
    ) {
        R.string.help_online_manual_url_eu_gbx
    } else {
        R.string.help_online_manual_url_eu
    }

fun productManualLink(context: Context?, device: GarbeliaDevice): Uri? =
    context?.getString(
        when (isEUBuild) {
            true -> getEUProductManualLinkString(context, device)
            false -> R.string.help_online_manual_url_na
        },
    )
        ?.takeIf { it.isNotBlank() }
        ?.let { urlString -> Uri.parse(urlString) }
