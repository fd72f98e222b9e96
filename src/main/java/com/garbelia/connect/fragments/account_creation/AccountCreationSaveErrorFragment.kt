/*
 * Shows the save error layout with a single button that navigates along the retry action. It
 * extends AccountCreationSubFragment and sets up no text listeners or requirement checks of its
 * own.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garbelia.connect.R
import com.garbelia.connect.util.navigateSafely

class AccountCreationSaveErrorFragment : AccountCreationSubFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_account_creation_save_error, container, false)
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            navigateSafely(R.id.action_account_creation_save_retry)
        }
        return view
    }
}
