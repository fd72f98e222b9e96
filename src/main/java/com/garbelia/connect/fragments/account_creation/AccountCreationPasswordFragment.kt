/*
 * Collects a password and its confirmation. checkRequirements builds a list of unmet rule ids
 * (length, non-letter, lowercase, uppercase). It passes the list to setUnmetRequirements, which
 * updates the checklist rows and the password field. It then compares the confirmation, shows the
 * mismatch message, and enables Next only when the list is empty and both texts are equal. Next
 * copies the password into the shared view model, and initialize puts that stored value into both
 * fields.
 */
package com.garbelia.connect.fragments.account_creation

import android.os.Bundle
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
import java.util.Locale

class AccountCreationPasswordFragment : AccountCreationEditFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FirebaseFunctions.getInstance().logScreenEvent("AccountCreation-Password")

        val view = inflater.inflate(R.layout.fragment_account_creation_password, container, false)
        val confirm = view.findViewById<EditText>(R.id.confirm)
        val next = view.findViewById<Button>(R.id.buttonNext)
        view.findViewById<EditText>(R.id.password).run {
            addTextChangedListener(this@AccountCreationPasswordFragment)
            inputGoesToNext(this, confirm)
        }
        confirm.run {
            addTextChangedListener(this@AccountCreationPasswordFragment)
            inputPressesButton(this, next)
        }
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_password_back)
        }
        next.setOnClickListener {
            viewModel.data.password = textOf(R.id.password)
            closeSoftKeyboard()
            navigateSafely(R.id.action_account_creation_password_next)
        }

        return view
    }

    override fun checkRequirements() {
        // A null password text leaves every indicator and the button as they were.
        val password = textOf(R.id.password) ?: return
        val alphabet = password.filter { it.isLetter() }
        val unmetRequirementIDs = mutableListOf<Int>()
        if (password.count() < 8) {
            unmetRequirementIDs.add(R.id.requirements_length)
        }
        // A password made only of letters has no other character, so the special rule fails; an
        // empty password also fails it, since both strings are empty.
        if (password == alphabet) {
            unmetRequirementIDs.add(R.id.requirements_special)
        }
        // The case rules compare the password with its upper- or lowercased form. "abc1defg" is
        // unchanged by lowercasing, so the uppercase rule fails, while "Abcdefg1" meets all four
        // rules. With no letters at all, both case rules fail.
        if (!alphabet.isNullOrEmpty()) {
            if (password.uppercase(Locale.getDefault()) == password) {
                unmetRequirementIDs.add(R.id.requirements_lower)
            }
        } else {
            unmetRequirementIDs.add(R.id.requirements_lower)
        }
        if (!alphabet.isNullOrEmpty()) {
            if (password.lowercase(Locale.getDefault()) == password) {
                unmetRequirementIDs.add(R.id.requirements_upper)
            }
        } else {
            unmetRequirementIDs.add(R.id.requirements_upper)
        }

        setUnmetRequirements(unmetRequirementIDs)

        val confirm = textOf(R.id.confirm)
        // A null confirmation never equals the password, so Next stays disabled, but the mismatch
        // message only appears once something has been typed into confirm.
        val requirementsMet = password == confirm
        val dontMatchError =
            !confirm.isNullOrEmpty() && !requirementsMet

        view?.findViewById<TextView>(R.id.passwords_dont_match)
            ?.run { visibility = if (dontMatchError)
                View.VISIBLE
            else
                View.GONE
            }
        view?.findViewById<EditText>(R.id.confirm)
            ?.run { isActivated = dontMatchError }
        view?.findViewById<Button>(R.id.buttonNext)?.run {
            isEnabled = unmetRequirementIDs.isEmpty() && requirementsMet
        }
    }

    override fun initialize () {
        initializeText(R.id.password, viewModel.data.password)
        initializeText(R.id.confirm, viewModel.data.password)
        focusInputIfEmpty(R.id.password)
    }

    private fun setUnmetRequirements(unmetRequirementIDs: List<Int>) {
        view?.findViewById<TextView>(R.id.requirements_title)
            ?.run {
                visibility = if (unmetRequirementIDs.isEmpty())
                    View.GONE
                else
                    View.VISIBLE
            }
        // The password field is flagged only when it has text and some rule is unmet, so an empty
        // field is not marked.
        view?.findViewById<EditText>(R.id.password)
            ?.run { isActivated = !textOf(R.id.password).isNullOrEmpty() && unmetRequirementIDs.isNotEmpty() }

        arrayOf(R.id.requirements_length,
            R.id.requirements_special,
            R.id.requirements_upper, R.id.requirements_lower).forEach { id ->
            val activated = unmetRequirementIDs.contains(id)
            view?.findViewById<TextView>(id)
                ?.run { setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (activated)
                        R.drawable.dot_red_x
                    else
                        R.drawable.dot_complete_white,
                    0, 0, 0
                )
                    // All rows share one visibility, so the whole checklist hides at once when
                    // every rule is met; tag holds true for a met rule.
                    visibility = if (unmetRequirementIDs.isEmpty())
                        View.GONE
                    else
                        View.VISIBLE
                    tag = !activated
                }
        }
    }
}
