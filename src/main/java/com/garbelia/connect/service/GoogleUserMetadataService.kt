/*
 * Stores and reads per-user string metadata through GoogleApiHelper commands: save sends one
 * key-value command, while read fetches all metadata and picks out the requested key.
 */
package com.garbelia.connect.service

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GoogleUserMetadataService : UserMetadataService() {
    override fun save(key: String, value: String, success: () -> Unit, failure: () -> Unit) {
        val command: GoogleApiCommand = GoogleApiCommandFactory().saveUserMetadata(key, value)
        val googleHelper = GoogleApiHelper.getInstance()
        googleHelper.execute(command, { success() }, { failure() })
    }

    override fun read(key: String, success: (String) -> Unit, notFound: () -> Unit, failure: () -> Unit) {
        // fetchUserMetadata takes no key, so the whole metadata set is fetched and filtered here.
        val command: GoogleApiCommand = GoogleApiCommandFactory().fetchUserMetadata()
        val googleHelper = GoogleApiHelper.getInstance()
        // A missing key calls notFound instead of success; a value that is not a JSON primitive
        // makes jsonPrimitive throw.
        googleHelper.execute(command, { result -> success(result.response!!.data.jsonObject[key]?.jsonPrimitive?.content ?: return@execute notFound()) }) { failure() }
    }
}
