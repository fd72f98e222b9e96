/*
 * Collects the email for a new account, checking it on every edit. Text changes reach
 * checkRequirements through the base TextWatcher. That method toggles the invalid and taken
 * messages, the reset-password link and the field's activated state. It enables Next only for an
 * address that matches the pattern and is not among those the view model knows are taken. Next
 * copies the text into the shared view model data and navigates on, while the reset link passes
 * the delegate to the view model.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.garbelia.connect.R
import com.garbelia.connect.model.FirebaseFunctions
import com.garbelia.connect.util.closeSoftKeyboard
import com.garbelia.connect.util.navigateSafely

@Suppress("RedundantVisibilityModifier")
public class AccountCreationEmailFragment : AccountCreationEditFragment() {

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("AccountCreation-Email")
        val view = inflater.inflate(R.layout.fragment_account_creation_email, container, false)
        val nextButton = view.findViewById<Button>(R.id.buttonNext)
        view.findViewById<EditText>(R.id.email).apply {
            inputPressesButton(this, nextButton)
            addTextChangedListener(this@AccountCreationEmailFragment)
        }
        
        view.findViewById<TextView>(R.id.resetPassword).setOnClickListener {
            viewModel().cancelAndResetPassword(accountCreationDelegate)
        }
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_email_back)
        }
        nextButton.setOnClickListener {
            // textOf returns null if the field cannot be found, and that null is stored as is.
            viewModel().data.email = textOf(R.id.email)
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_email_next)
        }

        return view
    }

    protected override fun initialize() {
        initializeText(R.id.email, viewModel().data.email)
        focusInputIfEmpty(R.id.email)
    }

    protected override fun checkRequirements() {
        val emailText = textOf(R.id.email) ?: ""
        
        val emailIsValid = Patterns.EMAIL_ADDRESS.matcher(emailText).matches()
        // The invalid message stays hidden for an empty field, so it does not show before typing.
        // Next is still disabled because the empty string fails the pattern; "a@" shows the
        // message, "" does not.
        val emailNeedsValidation = !emailIsValid && emailText.isNotEmpty()
        // Taken status comes only from addresses the view model has recorded. It can apply to a
        // well-formed address, which then also shows the reset link.
        val emailIsTaken = viewModel().knownTakenEmailAddresses.contains(emailText)
        
        view?.findViewById<TextView>(R.id.emailInvalid)?.setVisibility(
            if (emailNeedsValidation) View.VISIBLE else View.GONE
        )
        view?.findViewById<TextView>(R.id.emailTaken)?.setVisibility(
            if (emailIsTaken) View.VISIBLE else View.GONE
        )
        view?.findViewById<TextView>(R.id.resetPassword)?.setVisibility(
            if (emailIsTaken) View.VISIBLE else View.GONE
        )
        view?.findViewById<EditText>(R.id.email)?.apply {
            // The field is marked activated whenever either error message is visible.
            isActivated = emailNeedsValidation || emailIsTaken
        }
        view?.findViewById<Button>(R.id.buttonNext)?.apply {
            isEnabled = emailIsValid && !emailIsTaken
        }
    }
}
