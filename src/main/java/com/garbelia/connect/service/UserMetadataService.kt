package com.garbelia.connect.service

/**
 * read reports a missing key through notFound, separately from failure.
 */
abstract class UserMetadataService {
    abstract fun save(key: String, value: String, success: () -> Unit, failure: () -> Unit)
    abstract fun read(key: String, success: (String) -> Unit, notFound: () -> Unit, failure: () -> Unit)

    companion object {
        // A global, replaceable instance. It defaults to the Ayla implementation until reassigned.
        @JvmField
        var instance: UserMetadataService = AylaUserMetadataService()
    }
}
