/*
 * Kinds of base URL, each carrying a string value.
 */
package com.garbelia.connect.service

enum class UrlType constructor(val value : String) {
        BaseUrl(""),
        BaseEvolifeDeviceUrl("")
    }
