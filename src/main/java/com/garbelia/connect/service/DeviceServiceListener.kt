/*
 * Callbacks DeviceService raises when devices load, the list changes or one device changes.
 */
package com.garbelia.connect.service

interface DeviceServiceListener {
    fun onDevicesLoaded()
    fun onDeviceListChanged()
    fun onDeviceChanged(dsn: String)
}
