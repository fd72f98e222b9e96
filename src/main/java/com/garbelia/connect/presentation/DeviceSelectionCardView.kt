/*
 * Card view for one device that inflates the selection layout into itself and fills its image,
 * title and subtitle from the model's resource IDs at construction.
 */
package com.garbelia.connect.presentation

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelia.connect.R

class DeviceSelectionCardView(deviceDescriptionModel: DeviceDescriptionModel, context: Context) : LinearLayout(context) {
    init {
        // Passing this as root attaches the inflated views as children, so the lookups below find
        // them.
        LinearLayout.inflate(context, R.layout.cardview_device_selection, this)

        findViewById<ImageView>(R.id.device_selection_image).setImageResource(deviceDescriptionModel.deviceImageId)
        findViewById<TextView>(R.id.device_selection_device_title).setText(deviceDescriptionModel.deviceNameId)
        findViewById<TextView>(R.id.device_selection_device_subtitle).setText(deviceDescriptionModel.deviceDescriptionId)
    }
}
