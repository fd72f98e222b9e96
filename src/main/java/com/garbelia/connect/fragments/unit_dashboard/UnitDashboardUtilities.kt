package com.garbelia.connect.fragments.unit_dashboard

import android.view.View
import android.view.ViewGroup
import com.garbelia.connect.R

fun setHorizontalMarginsForUnitDashboardListItem(listItemView: View, position: Int, itemCount: Int) {
    // The first item gets the standard page margin at its start and the others half of it;
    // only the last item gets the standard page margin at its end.
    (listItemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
        marginStart = (
            listItemView.resources.getDimension(
                if(position == 0) {
                    R.dimen.standard_page_padding
                } else {
                    R.dimen.half_page_padding
                }
            )
        ).toInt()

        // For 3 items: start margins are standard, half, half; end margins are 0, 0, standard. A
        // single item gets standard on both sides.
        marginEnd = if(position == itemCount - 1) {
            listItemView.resources.getDimension(R.dimen.standard_page_padding).toInt()
        } else 0

    }.let {
        // The params are assigned back so the view picks up the changed margins.
        listItemView.layoutParams = it
    }
}
