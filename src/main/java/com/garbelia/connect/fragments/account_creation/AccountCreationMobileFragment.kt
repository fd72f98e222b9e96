/*
 * Collects the phone number for the account creation flow. Text typed into the field is formatted
 * while the user types. Pressing Next stores only its digits in the shared view model, and
 * initialize puts the stored value back into the field. The back button picks one of two
 * navigation actions depending on includeAddressInUserProfile(), and no requirement gates Next.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.closeSoftKeyboard
import com.garbelia.connect.util.includeAddressInUserProfile
import com.garbelia.connect.util.navigateSafely

class AccountCreationMobileFragment : AccountCreationEditFragment() {
    override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("AccountCreation-Phone")

        val view = inflater.inflate(R.layout.fragment_account_creation_mobile, container, false)
        // PhoneNumberFormattingTextWatcher inserts locale-style separators while the user types,
        // so the field text holds punctuation that has to be stripped on save.
        view.findViewById<EditText>(R.id.mobile).addTextChangedListener(
            PhoneNumberFormattingTextWatcher()
        )
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            closeSoftKeyboard()
            navigateSafely(if (includeAddressInUserProfile())
                R.id.action_account_creation_mobile_back
            else
                R.id.action_account_creation_mobile_back_noaddress)
        }
        view.findViewById<Button>(R.id.buttonNext).setOnClickListener {
            // Keeps only digits, so "(555) 123-4567" is stored as "5551234567"; if textOf gives
            // null, phone becomes null through the safe call.
            viewModel.data.phone = textOf(R.id.mobile)
                ?.filter { it.isDigit() }
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_mobile_next)
        }

        return view
    }

    override fun initialize () {
        initializeText(R.id.mobile, viewModel.data.phone)
        focusInputIfEmpty(R.id.mobile)
    }

    override fun checkRequirements() {
        // Nothing to check.
    }
}
