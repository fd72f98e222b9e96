/*
 * Shows the last account-creation screen once saving has succeeded, greeting the user by the first
 * name held in the activity-scoped AccountCreationViewModel. The layout depends on the backend
 * reported by CloudProviderUtil. On the Google backend the body text is hidden and both the OK and
 * close buttons save and sign in the new user. On any other backend the OK button is hidden and
 * closing returns to login.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.garbelia.connect.CloudProviderUtil
import com.garbelia.connect.R
import com.garbelia.connect.model.AccountCreationViewModel

class AccountCreationSaveSuccessFragment : AccountCreateDelegateFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val v = inflater.inflate(R.layout.fragment_account_creation_save_success, container, false)

        // Scoped to the activity, so this is the same instance that other fragments using
        // activityViewModels in that activity share, including the data they filled in.
        val model by activityViewModels<AccountCreationViewModel>()

        val welcomeMessageTextView = v.findViewById<TextView>(R.id.welcomeMessage)
        welcomeMessageTextView.text =
            getString(
                R.string.new_account_welcome_msg,
                model.data.firstname
            )

        val welcomeMessageBodyTextView = v.findViewById<TextView>(R.id.welcomeMessageBody)
        // The body and the OK button take opposite visibilities from the same flag: with
        // isGoogleBackend true the body is GONE and the OK button VISIBLE, and with false it is
        // the reverse.
        welcomeMessageBodyTextView.visibility =
            when (CloudProviderUtil.instance.isGoogleBackend) {
                true -> View.GONE
                else -> View.VISIBLE
            }

        val okButton = v.findViewById<TextView>(R.id.accountCreationSuccessOkButton)

        okButton.setOnClickListener {
            model.saveAndLoginNewUser(accountCreationDelegate)
        }

        okButton.visibility =
            when (CloudProviderUtil.instance.isGoogleBackend) {
                true -> View.VISIBLE
                else -> View.GONE
            }

        val cancelButton = v.findViewById<ImageButton>(R.id.cancel_button)

        // On the Google backend closing the screen also saves and signs in the new user.
        if (CloudProviderUtil.instance.isGoogleBackend) {
            cancelButton.setOnClickListener {
                model.saveAndLoginNewUser(accountCreationDelegate)
            }
        } else {
            // Off the Google backend nothing on this screen triggers a save, so closing only
            // cancels and goes back to login.
            cancelButton.setOnClickListener {
                model.cancelAndReturnToLogin(accountCreationDelegate)
            }
        }

        return v
    }
}
