/*
 * Callbacks through which account creation hands control back to its host: password reset, exit,
 * login.
 */
package com.garbelia.connect.fragments.account_creation

@Suppress("RedundantVisibilityModifier")
public interface AccountCreationDelegate {
    public fun showForgotPassword(email: String)
    public fun exitAccountCreationDialog()
    public fun doLogin(email: String, password: String, showToastOnError: Boolean)
}
