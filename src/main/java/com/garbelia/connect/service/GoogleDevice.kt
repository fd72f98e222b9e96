package com.garbelia.connect.service

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

data class GoogleDevice(
    var deviceListInfo: GoogleDeviceListInfo,
    var deviceState: GoogleDeviceState? = null,
    var deviceData: GoogleDeviceData? = null,
    var isLoaded: Boolean = false,
) {
    /**
     * Determines whether this `GoogleDevice` instance should be updated
     * based on differences in its properties compared to another instance.
     *
     * The device will be marked for update if any of the following conditions are met:
     * - `deviceListInfo` of the instance is different from `updatedDevice`.
     * - `deviceState` of `updatedDevice` is not null and differs from this instance.
     * - `deviceData` of `updatedDevice` is not null and differs from this instance.
     * - This instance is not loaded (`isLoaded` is false) but `updatedDevice` is loaded.
     *
     * @param updatedDevice The `GoogleDevice` instance to compare with this instance.
     * @return `true` if this instance should be updated, `false` otherwise.
     */
    fun shouldUpdateDevice(updatedDevice: GoogleDevice): Boolean {
        // Compares serialized JSON rather than object equality, so any field that serializes
        // differently triggers an update.
        val shouldUpdateProperty = Json.encodeToString(deviceListInfo) != Json.encodeToString(updatedDevice.deviceListInfo)
        // A null incoming state never triggers an update, so a partial update cannot clear state
        // already held.
        val shouldUpdateStateProperty =
            updatedDevice.deviceState != null && Json.encodeToString(deviceState) != Json.encodeToString(updatedDevice.deviceState)
        val shouldUpdateDataProperty =
            updatedDevice.deviceData != null && Json.encodeToString(deviceData) != Json.encodeToString(updatedDevice.deviceData)
        // Only the unloaded-to-loaded transition counts; a loaded device never flags an update
        // because the incoming one is unloaded.
        val shouldUpdateLoadingState = !isLoaded && updatedDevice.isLoaded

        return shouldUpdateProperty || shouldUpdateStateProperty || shouldUpdateDataProperty || shouldUpdateLoadingState
    }

    /**
     * Updates the properties of the current [GoogleDevice] object with values
     * from the provided [updatedDevice] object.
     *
     * The method updates the following properties:
     * - `deviceListInfo`: Directly assigned from [updatedDevice].
     * - `deviceState`, `deviceData` and `isLoaded`: Assigned from [updatedDevice]
     *   only if `isLoaded` is `true` in [updatedDevice].
     *
     * @param updatedDevice The `GoogleDevice` instance from which the properties
     * will be copied to the current instance.
     */
    fun updateDeviceProperties(updatedDevice: GoogleDevice) {
        deviceListInfo = updatedDevice.deviceListInfo

        // An unloaded update refreshes only the list info, keeping previously loaded state and
        // data intact.
        if (updatedDevice.isLoaded) {
            deviceState = updatedDevice.deviceState
            deviceData = updatedDevice.deviceData
            // isLoaded can only become true here, never false.
            isLoaded = updatedDevice.isLoaded
        }
    }

    /**
     * Sets the `isLoaded` property to true if both `deviceState` and `deviceData` are not null.
     * Otherwise `isLoaded` is left unchanged.
     */
    fun setIfLoaded() {
        // Both parts must be present; isLoaded is never reset to false here.
        if (deviceState != null && deviceData != null) {
            isLoaded = true
        }
    }

    /**
     * Shallow copy: the new instance shares the same info, state and data objects.
     */
    fun copy(): GoogleDevice {
        return GoogleDevice(deviceListInfo, deviceState, deviceData, isLoaded)
    }

    /**
     * Compares this `GoogleDevice` instance with another object for equality.
     *
     * Two `GoogleDevice` instances are considered equal if the following conditions are met:
     * - The serialized `deviceListInfo` properties of both instances are equal.
     * - The serialized `deviceState` properties of both instances are equal.
     * - The serialized `deviceData` properties of both instances are equal.
     * - The `isLoaded` state of both instances is the same.
     *
     * @param other The object to compare with this `GoogleDevice` instance.
     * @return `true` if the specified object is equal to this instance, `false` otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (other is GoogleDevice) {
            return Json.encodeToString(deviceListInfo) == Json.encodeToString(other.deviceListInfo) &&
                Json.encodeToString(deviceState) == Json.encodeToString(other.deviceState) &&
                Json.encodeToString(deviceData) == Json.encodeToString(other.deviceData) &&
                isLoaded == other.isLoaded
        }
        return false
    }

    /**
     * Computes the hash code for the current object.
     *
     * The hash code is based on the hash codes of the following properties:
     * - `deviceListInfo`: Hashed as part of the object's identity.
     * - `deviceState`: Hashed if not null, defaulting to 0 if null.
     * - `deviceData`: Hashed if not null, defaulting to 0 if null.
     * - `isLoaded`: Counted as 1 if true, 0 otherwise.
     *
     * @return The computed hash code for the object.
     */
    override fun hashCode(): Int {
        var result = deviceListInfo.hashCode()
        result = 31 * result + (deviceState?.hashCode() ?: 0)
        result = 31 * result + (deviceData?.hashCode() ?: 0)
        result = 31 * result + (if (isLoaded) 1 else 0)
        return result
    }
}
