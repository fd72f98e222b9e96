/*
 * Base class for account-creation step screens. After the view is created it shows or hides the
 * dot5 view according to includeAddressInUserProfile, and makes any cancel button return to login
 * through the activity-scoped view model.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.R
import com.garbelia.connect.model.AccountCreationViewModel
import com.garbelia.connect.util.includeAddressInUserProfile

open class AccountCreationSubFragment : AccountCreateDelegateFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe calls make both lookups optional, so a layout without dot5 or cancel_button is
        // simply skipped.
        view.findViewById<View>(R.id.dot5)?.apply {
            visibility = when (includeAddressInUserProfile()) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }

        view.findViewById<ImageButton>(R.id.cancel_button)?.apply {
            setOnClickListener {
                viewModel().cancelAndReturnToLogin(accountCreationDelegate)
            }
        }
    }

    /**
     * Each call creates a new activityViewModels delegate, but it resolves to the activity's
     * shared instance, and the viewModel property just forwards here.
     */
    protected fun viewModel(): AccountCreationViewModel {
        val model by activityViewModels<AccountCreationViewModel>()
        return model
    }

    protected val viewModel: AccountCreationViewModel get() = viewModel()
}
