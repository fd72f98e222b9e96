/*
 * Lays out a view model's devices as selection cards in horizontal rows of two, stacked
 * vertically, with a fixed spacer between each pair. addViewModel stores the model and builds the
 * rows at once, and clicks report the card's device type back to the stored model.
 */
package com.garbelia.connect.presentation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.garbelia.connect.model.device_setup.DeviceCollectionViewModel
import com.garbelia.connect.util.screenDpToPx

class DeviceCollectionView(context: Context, attrSet: AttributeSet?) : LinearLayout(context, attrSet) {
    init {
        orientation = VERTICAL
    }

    var viewModel: DeviceCollectionViewModel? = null

    fun addViewModel(viewModel: DeviceCollectionViewModel) {
        this.viewModel = viewModel
        addDevices()
    }

    fun addDevices() {
        if (viewModel == null) {
            return
        }

        // Width 0 with weight 1 makes every card, and the trailing filler, share the row's free
        // width equally.
        val layoutParams = LayoutParams(
            0,
            LayoutParams.WRAP_CONTENT,
            1f
        )

        fun startNewRow(): LinearLayout {
            return LinearLayout(context).apply {
                orientation = HORIZONTAL
                this@DeviceCollectionView.addView(this)
            }
        }

        var currentRow: LinearLayout? = null
        // The !! is needed because a mutable property cannot be smart-cast after the null check
        // above.
        for (device in viewModel!!.devices) {
            currentRow = currentRow ?: startNewRow()
            DeviceSelectionCardView(device, context).also { deviceSelectionCardView ->
                deviceSelectionCardView.layoutParams = layoutParams
                deviceSelectionCardView.setOnClickListener {
                    viewModel?.deviceWasClicked(device.deviceType)
                }
                currentRow.addView(deviceSelectionCardView)
            }

            // A row fills as card, spacer, card, so a third child means two cards; five devices
            // give rows of two, two and one.
            if (currentRow.childCount == 3) {
                // if the row is full we need to continue to the next row
                currentRow = null
                continue
            } else if (currentRow.childCount == 1) {
                // adding a fixed-width spacer between the first and second device card of the row
                val spacerView = View(context)
                spacerView.layoutParams = LayoutParams(
                    screenDpToPx(40f),
                    0
                )
                currentRow.addView(spacerView)
            }
        }

        // apply extra spacing for last row if needed
        if (currentRow != null && currentRow.childCount == 2) {
            val spacerView = View(context)
            spacerView.layoutParams = layoutParams
            currentRow.addView(spacerView)
        }
    }
}
