/*
 * Holds the dealer ID and its contact email and phone as LiveData; setting a non-null ID starts
 * fetchDealerInfo, whose result fills the contact fields.
 */
package com.garbelia.connect.fragments.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.garbelia.connect.model.fetchDealerInfo
import com.garbelia.connect.util.LazyLiveData

class DealerIdSettingsViewModel : ViewModel() {
    private val dealerIdData = LazyLiveData<String?>(null)
    private val dealerEmailData = LazyLiveData<String?>(null)
    private val dealerPhoneNumberData = LazyLiveData<String?>(null)

    /**
     * The public read-only LiveData properties delegate to the private holders through property
     * references.
     */
    val dealerID: LiveData<String?> by ::dealerIdData
    val dealerEmail: LiveData<String?> by ::dealerEmailData
    val dealerPhoneNumber: LiveData<String?> by ::dealerPhoneNumberData

    fun setDealerID(id: String?, callback: () -> Unit = {}) {
        dealerIdData.postValue(id)
        // A null ID clears both contact fields without a fetch and never invokes callback.
        if (id == null) {
            dealerEmailData.postValue(null)
            dealerPhoneNumberData.postValue(null)
        } else {
            fetchDealerInfo(id) { info ->
                dealerEmailData.postValue(info?.email)
                dealerPhoneNumberData.postValue(info?.phone)
                callback()
            }
        }
    }
}
