/*
 * Path suffixes appended directly to a base URL; each starts with a slash, and several paths serve
 * more than one HTTP method.
 */
package com.garbelia.connect.service

enum class GoogleApiEndpoint(val value: String) {
    AUTHENTICATE("/v1AuthLogin"),
    USER_ACCOUNT("/v1UserAccount"),
    FETCH_PROFILE("/v1UserProfile"),
    USER_METADATA("/v1MetaDataUser"),
    DEVICE_COMMAND("/v1DeviceCommand"),
    DEVICE_REGISTRY("/v1DeviceRegistry"),
    DEVICE_STATE("/v1DeviceState"),
    USER_ACCOUNT_RESET_PASSWORD("/v1UserAccountResetPassword"),
    DEVICE_CONFIG("/v1DeviceConfig"),
    DEVICE_DATA("/v1DeviceData")
}
