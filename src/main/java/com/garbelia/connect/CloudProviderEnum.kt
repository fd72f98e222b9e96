/*
 * Backends the app can run on; NONE means none has started yet.
 */
package com.garbelia.connect

enum class CloudProviderEnum {
    AYLA,
    GOOGLE,
    NONE
}
