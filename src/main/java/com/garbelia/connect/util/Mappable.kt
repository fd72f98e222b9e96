/*
 * Gives a type an Int value, which mapEnumValue matches to find an enum constant.
 */
package com.garbelia.connect.util

interface Mappable {
    val value: Int
}
