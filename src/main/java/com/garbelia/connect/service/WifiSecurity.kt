/*
 * Maps integer security codes to enum constants, each carrying a fixed numeric value and its own
 * description override. Lookup goes through from, which scans the constants in declaration order
 * and returns the first one with a matching value.
 */
package com.garbelia.connect.service

enum class WifiSecurity(val value: Int) {
    unknown(-1) {
        override val description: String
            get() = "Unknown"
    },
    none(0) {
        override val description: String
            get() = "None"
    },
    wep(1) {
        override val description: String
            get() = "WEP"
    },
    wpa_psk(2) {
        override val description: String
            get() = "WPA/WPA-PSK"
    },
    wpa2_psk(3) {
        override val description: String
            get() = "WPA2-PSK/WPA2 Personal AES"
    },
    wpa_wpa2_psk(4) {
        override val description: String
            get() = "WPA-WPA2-PSK/WPA2 Personal Mixed"
    },
    wpa2_enterprise(5) {
        override val description: String
            get() = "WPA2 Enterprise"
    },
    wpa3_psk(6) {
        override val description: String
            get() = "WPA3-PSK/WPA3 Personal"
    },
    wpa2_wpa3_psk(7) {
        override val description: String
            get() = "WPA2-WPA3-PSK"
    },
    wapi_psk(8) {
        override val description: String
            get() = "WAPI-PSK"
    };

    /**
     * Each constant overrides this with a fixed label, for example wpa2_psk gives "WPA2-PSK/WPA2
     * Personal AES".
     */
    abstract val description: String

    /**
     * For example, from(3) returns wpa2_psk; all values are distinct, so at most one constant
     * matches.
     */
    companion object {
        // Falls back to unknown when no constant has the given value
        fun from(value: Int): WifiSecurity = values().firstOrNull { it.value == value } ?: unknown
    }
}
