package com.garbelia.connect.service

/**
 * read reports a missing key through notFoundHandler, separately from errorHandler.
 */
abstract class UserMetadataService {
    abstract fun save(key: String, value: String, successHandler: () -> Unit, errorHandler: () -> Unit)
    abstract fun read(key: String, successHandler: (String) -> Unit, notFoundHandler: () -> Unit, errorHandler: () -> Unit)

    companion object {
        // A global, replaceable instance. It defaults to the Ayla implementation until reassigned.
        @JvmField
        var instance: UserMetadataService = AylaUserMetadataService()
    }
}
