/*
 * Stores and reads string values under a key on the user's Ayla account through the session
 * manager, and maps server errors onto the callbacks. save tries to create the datum first and
 * falls back to an update when the server answers 422. read tells a 404 (notFound) apart from any
 * other error (failure).
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.error.ServerError
import com.garbelia.connect.framework.AMAPCore

/**
 *  This class supports saving and reading key-value data against the user's Ayla
 *  account via the AylaSDK.
 */
class AylaUserMetadataService: UserMetadataService() {

    override fun save(key: String, value: String, success: () -> Unit, failure: () -> Unit) {
        AMAPCore.sharedInstance().sessionManager
            .createDatum(key, value, { _ ->
                success()
            }, { error ->
                // 422: the datum already exists, so update it instead
                if(error is ServerError && error.serverResponseCode == 422) {
                    // Once the create has failed with 422, only this second call decides the
                    // outcome. Any error from the update is reported as plain failure.
                    AMAPCore.sharedInstance().sessionManager
                        .updateDatum(key, value, {
                            success()
                        },{
                            failure()
                        })
                } else {
                    failure()
                }
            })
    }

    override fun read(key: String, success: (String) -> Unit, notFound: () -> Unit, failure: () -> Unit) {
        AMAPCore.sharedInstance().sessionManager
            .fetchAylaDatum(key, { aylaDatum ->
                success(aylaDatum.value)
            },{ error ->
                if(error is ServerError && error.serverResponseCode == 404) {
                    // A 404 (Not Found) means no datum exists under this key. Callers can handle
                    // that separately from a network or server failure.
                    notFound()
                } else {
                    failure()
                }
            })
    }

}
