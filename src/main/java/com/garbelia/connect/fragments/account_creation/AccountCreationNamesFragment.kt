/*
 * Collects the first and last name plus agreement to the terms and the privacy policy. The
 * fragment itself is registered as the text watcher on both name fields, and checkbox changes call
 * checkRequirements directly. checkRequirements enables Next only when both names are filled and
 * both boxes are ticked. Next copies the names into the shared view model before navigating, and
 * initialize restores the names and checkbox states from it.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.closeSoftKeyboard
import com.garbelia.connect.util.isEUBuild
import com.garbelia.connect.util.navigateSafely

class AccountCreationNamesFragment: AccountCreationEditFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("AccountCreation-Name")

        val view = inflater.inflate(R.layout.fragment_account_creation_names, container, false)
        val last = view.findViewById<EditText>(R.id.lastName)
        val next = view.findViewById<Button>(R.id.buttonNext)
        view.findViewById<EditText>(R.id.firstName).run {
            inputGoesToNext(this, last)
            addTextChangedListener(this@AccountCreationNamesFragment)
        }
        last.run {
            inputPressesButton(this, next)
            addTextChangedListener(this@AccountCreationNamesFragment)
        }
        // LinkMovementMethod lets links inside the checkbox label be tapped; the checked state is
        // copied into the view model so initialize can restore it.
        view.findViewById<CheckBox>(R.id.termsAndConditionsCheckbox).apply {
            setOnCheckedChangeListener { _, _ ->
                checkRequirements()
                viewModel.termsAndConditionsChecked = this.isChecked
            }
            movementMethod = LinkMovementMethod.getInstance()
        }
        view.findViewById<CheckBox>(R.id.privacyPolicyCheckbox).apply {
            setOnCheckedChangeListener { _, _ ->
                checkRequirements()
                viewModel.privacyPolicyChecked = this.isChecked
            }
            movementMethod = LinkMovementMethod.getInstance()
            // The privacy label text depends on isEUBuild, choosing between the EU and NA strings.
            setText(if (isEUBuild)
                R.string.agree_privacy_policy_eu
            else
                R.string.agree_privacy_policy_na)
        }
        next.setOnClickListener {
            viewModel.data.firstname = textOf(R.id.firstName)
            // Names are stored as read, without trimming; the blank check in checkRequirements
            // only decides whether Next is enabled.
            viewModel.data.lastname = textOf(R.id.lastName)
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_names_next)
        }
        return view
    }

    override fun initialize () {
        viewModel.data.let {data ->
            initializeText(R.id.firstName, data.firstname)
            initializeText(R.id.lastName, data.lastname)
            initializeChecked(R.id.termsAndConditionsCheckbox, viewModel.termsAndConditionsChecked)
            initializeChecked(R.id.privacyPolicyCheckbox, viewModel.privacyPolicyChecked)
        }
    }

    override fun checkRequirements() {
        // The safe call skips the whole check when the view is not created. Example: a first name
        // of "Ann", a last name of "  " and both boxes ticked leave Next disabled, since a
        // whitespace-only last name counts as blank.
        view?.findViewById<Button>(R.id.buttonNext)?.run {
            isEnabled = !textOf(R.id.firstName).isNullOrBlank()
                    && !textOf(R.id.lastName).isNullOrBlank()
                    && isChecked(R.id.termsAndConditionsCheckbox)
                    && isChecked(R.id.privacyPolicyCheckbox)
        }
    }
}
