/*
 * Callbacks for the two setup milestones: device connected and device registered.
 */
package com.garbelia.connect.service

interface DeviceSetupListener {
    fun deviceConnected()
    fun deviceRegistered()
}
