/*
 * Gives subclasses their host context as an AccountCreationDelegate while attached, and fails
 * onAttach with a descriptive ClassCastException if the host does not implement it.
 */
package com.garbelia.connect.fragments.account_creation

import android.content.Context

import androidx.fragment.app.Fragment

open class AccountCreateDelegateFragment : Fragment() {
    protected var accountCreationDelegate: AccountCreationDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            accountCreationDelegate = context as AccountCreationDelegate
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement AccountCreationDelegate")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so the detached host is not retained.
        accountCreationDelegate = null
    }
}
