/*
 * Shows a saving screen while AccountCreationViewModel.save runs, then navigates to the success,
 * email-taken or error screen depending on which of the three callbacks fires. Each callback posts
 * its navigation to the main looper, so it runs on the UI thread whichever thread invokes it.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelia.connect.R
import com.garbelia.connect.model.AccountCreationViewModel
import com.garbelia.connect.util.navigateSafely

class AccountCreationSavingFragment : AccountCreationSubFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val model: AccountCreationViewModel = viewModel()

        // The save starts on every onCreateView call, before the layout is inflated, so recreating
        // the view starts another save.
        model.save(requireContext(), {
            Handler(Looper.getMainLooper()).post {
                navigateSafely(this@AccountCreationSavingFragment, R.id.action_account_creation_save_success)
            }
        }, {
            Handler(Looper.getMainLooper()).post {
                navigateSafely(this@AccountCreationSavingFragment, R.id.action_account_creation_save_email_taken)
            }
        }, {
            Handler(Looper.getMainLooper()).post {
                navigateSafely(this@AccountCreationSavingFragment, R.id.action_account_creation_save_error)
            }
        })

        val v = inflater.inflate(R.layout.fragment_account_creation_saving, container, false)

        return v
    }
}
