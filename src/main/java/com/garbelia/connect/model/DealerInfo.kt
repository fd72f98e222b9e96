/*
 * Holds a dealer's e-mail, phone number and title as plain values.
 */
package com.garbelia.connect.model

data class DealerInfo(val email: String, val phone: String, val title: String)
