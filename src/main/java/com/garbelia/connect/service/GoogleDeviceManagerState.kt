/*
 * Enumerates seven manager states covering initialization, restarting, fetching, a scheduled poll
 * and pausing.
 */
package com.garbelia.connect.service

enum class GoogleDeviceManagerState {
    Initialized,
    Restart,
    Restarting,
    Fetching,
    PollScheduled,
    Pausing,
    Paused
}
