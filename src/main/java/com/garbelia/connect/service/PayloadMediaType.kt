/*
 * Media types a request payload can declare, each with a string value.
 */
package com.garbelia.connect.service

enum class PayloadMediaType constructor(val value : String) {
    JSON("application/json"),
    NONE("")
}
