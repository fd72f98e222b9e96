/*
 * Carries an edited first name, last name and phone number and copies all three onto a given
 * GarbeliaUserModel, overwriting its fields.
 */
package com.garbelia.connect.model

data class GarbeliaUserInfoToBeUpdated(
        var firstname: String,
        var lastname: String,
        var phone: String)
{
    fun updateGarbeliaUserModel( garbeliaUserModel: GarbeliaUserModel) {
        garbeliaUserModel.firstname = this.firstname;
        garbeliaUserModel.lastname = this.lastname;
        garbeliaUserModel.phone = this.phone;
    }
}
