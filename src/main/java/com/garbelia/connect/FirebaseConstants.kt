package com.garbelia.connect

/**
 * Names that go into analytics events; each constant's name is the text logged.
 */
object FirebaseConstants {
    enum class DeviceSetupEventPageNames { Canceled, Checklist, Connecting, DeviceList, Error, Establishing, NetworkList, Searching }

    enum class ForceRegenerateType { immediate, tonight }

    enum class WaterInsightsTab { drinking, working }

    enum class BypassOnType { permanent, timed }
}
