/*
 * Receives the text a user typed once they accept an input dialog.
 */
package com.garbelia.connect.presentation

interface GarbeliaAlertDialogInputInterface {
    fun acceptedInput(inputValue: String)
}
