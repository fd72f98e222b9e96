/*
 * Callbacks for the initial device load, changes to the device list, and changes to one device
 * identified by a dsn string.
 */
package com.garbelia.connect.service

interface GoogleDeviceManagerListener {

    fun deviceManagerDevicesLoaded()

    fun deviceManagerDeviceListChanged()

    fun deviceManagerDeviceChanged(dsn: String)
}
