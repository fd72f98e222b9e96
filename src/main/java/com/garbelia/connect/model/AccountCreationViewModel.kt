package com.garbelia.connect.model

import android.content.Context
import androidx.lifecycle.ViewModel
import com.garbelia.connect.CloudProviderUtil
import com.garbelia.connect.fragments.account_creation.AccountCreationDelegate
import com.garbelia.connect.service.AccountCreationErrorCode
import com.garbelia.connect.service.UserService
import com.garbelia.connect.util.SharedPreferencesUtil

/**
 * What the account-creation steps have entered so far, shared by the steps through the activity.
 */
class AccountCreationViewModel : ViewModel() {
    var data = GarbeliaUserModel()
    var termsAndConditionsChecked = false
    var privacyPolicyChecked = false
    private val takenEmailAddresses = mutableSetOf<String>()

    /** Addresses the cloud refused as taken during this flow. */
    val knownTakenEmailAddresses: Collection<String> get() = takenEmailAddresses

    val country: CountryValuesForAyla?
        get() = CountryValuesForAyla.values().firstOrNull { it.value == data.country }

    fun reset() {
        data = GarbeliaUserModel()
        termsAndConditionsChecked = false
        privacyPolicyChecked = false
        takenEmailAddresses.clear()
    }

    /** Creates the account in the cloud; a taken address is remembered for the e-mail step. */
    fun save(context: Context, onSuccess: () -> Unit, onEmailTaken: () -> Unit, onError: () -> Unit) {
        CloudProviderUtil.instance.startUpProviderSession(context.applicationContext)
        // The address is kept as the last user name, which account confirmation signs in with.
        UserService.instance.createAccount(data, { SharedPreferencesUtil(context).username = data.email; onSuccess() }) { errorCode ->
            if (errorCode == AccountCreationErrorCode.EmailTaken) {
                data.email?.let { takenEmailAddresses.add(it) }
                onEmailTaken()
            } else {
                onError()
            }
        }
    }

    fun saveAndLoginNewUser(delegate: AccountCreationDelegate?) {
        delegate?.doLogin(data.email ?: "", data.password ?: "", true)
    }

    fun cancelAndReturnToLogin(delegate: AccountCreationDelegate?) {
        delegate?.exitAccountCreationDialog()
    }

    fun cancelAndResetPassword(delegate: AccountCreationDelegate?) {
        val email = data.email ?: ""
        delegate?.exitAccountCreationDialog()
        delegate?.showForgotPassword(email)
    }

    companion object {
        /** The countries an account can be made in, with the code the cloud keeps. */
        enum class CountryValuesForAyla(val value: String) {
            CANADA("CA"),
            UNITED_STATES("US"),
            UNITED_KINGDOM("GB"),
            FRANCE("FR"),
            SPAIN("ES"),
            ITALY("IT")
        }
    }
}
