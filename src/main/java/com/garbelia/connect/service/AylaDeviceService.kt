/*
 * Adapts a cloud device SDK's device manager to the app's DeviceService contract. It looks up SDK
 * devices by DSN, reads and writes their properties, registers and removes devices, and creates or
 * edits per-property alert triggers. Per-device calls go through the private device lookup, so a
 * missing manager or unknown DSN yields a default value, a failure, or no callback at all,
 * depending on the method. The service listens to the manager and to each listed device and turns
 * their events into the base class's notify calls; onLogin attaches it to the manager and onLogout
 * detaches it. Alert updates start several asynchronous SDK calls, and SimpleCounter is sized to
 * the number of expected completions so that they can be gathered into one finished callback.
 */
package com.garbelia.connect.service

import com.garbelia.aylasdk.AylaContact
import com.garbelia.aylasdk.AylaDatapointBatchRequest
import com.garbelia.aylasdk.AylaDatapointBatchResponse
import com.garbelia.aylasdk.AylaDevice
import com.garbelia.aylasdk.AylaDeviceManager
import com.garbelia.aylasdk.AylaProperty
import com.garbelia.aylasdk.AylaPropertyTrigger
import com.garbelia.aylasdk.AylaPropertyTriggerApp
import com.garbelia.aylasdk.change.Change
import com.garbelia.aylasdk.change.ListChange
import com.garbelia.aylasdk.error.AylaError
import com.garbelia.aylasdk.setup.AylaRegistrationCandidate
import com.garbelia.connect.device.GarbeliaDevice
import com.garbelia.connect.framework.PushNotification
import com.garbelia.connect.model.aylaRegistration
import com.garbelia.connect.model.getDeviceManager
import com.garbelia.connect.util.GarbeliaNotificationsHelper
import com.garbelia.connect.util.SimpleCounter

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.TimeZone

class AylaDeviceService
    : DeviceService(),
    AylaDeviceManager.DeviceManagerListener,
    AylaDevice.DeviceChangeListener {

    // Set true either in onLogin, when the manager is already Ready or Paused, or on the first
    // change to Ready. onLogout clears it, so the next login can report loading again.
    override var hasLoadedDevices = false
        private set

    override val deviceList: List<GarbeliaDevice>
        get() {
            val deviceManager = getDeviceManager() ?: return listOf()

            // Every read of this getter repeats fetchDevices, and repeats addListener and
            // startPolling for each supported device, so callers should not read it in a tight
            // loop.
            deviceManager.fetchDevices()

            val devices = mutableListOf<GarbeliaDevice>()
            for (device in deviceManager.devices) {
                // Devices whose model the factory does not build, where it returns null, are left
                // out and get neither a listener nor polling.
                GarbeliaDeviceFactory.buildGarbeliaDevice(device.dsn, device.oemModel)?.also {
                    devices.add(it)
                    device.addListener(this)
                    device.startPolling()
                }
            }
            return devices
        }

    // Without a manager this falls back to 15 * 1000 = 15000.
    override val pollInterval: Int get() = getDeviceManager()?.pollInterval ?: 15 * 1000

    // True if any device currently held by the manager has one of these model strings. It is false
    // when there is no manager or the list is empty.
    override val hasSofteners: Boolean
        get() = getDeviceManager()?.devices?.let {
            it.any { device ->
                when (device.oemModel) {
                    "01030728-PROD",
                    "GBX-US-PROD",
                    "GBX-DEV",
                    "GBX-EU-PROD",
                    "01030728-DEV" -> true
                    else -> false
                }
            }
        } ?: false

    // Same check as hasSofteners, but against the purifier model strings.
    override val hasPurifiers: Boolean
        get() = getDeviceManager()?.devices?.let {
            it.any { device ->
                when (device.oemModel) {
                    "SRO-US-PROD",
                    "SRO-DEV",
                    "01033039-PROD",
                    "01033039-DEV",
                    "SRO-EU-PROD" -> true
                    else -> false
                }
            }
        } ?: false

    override fun getDeviceName(dsn: String): String? = this.device(dsn)?.productName

    // For an unknown DSN neither success nor failure is called.
    override fun setDeviceName(dsn: String, newName: String, success: () -> Unit, failure: (Exception) -> Unit) {
        this.device(dsn)?.also {
            it.updateProductName(newName, {
                success()
            }, {
                failure(it)
            })
        }
    }

    override fun getIsOnlineForDevice(dsn: String): Boolean = this.device(dsn)?.isOnline ?: false
    // Always false here, whatever the DSN.
    override fun getIsDeviceLoaded(dsn: String): Boolean = false
    override fun getConnectedAtDateForDevice(dsn: String): Date? =  this.device(dsn)?.connectedAt

    // Every path calls success exactly once. The default zone is used for an unknown device, a
    // fetch error, or a missing tzId. TimeZone.getTimeZone returns GMT for an ID it does not
    // recognise.
    override fun getTimeZone(dsn: String, success: (TimeZone) -> Unit) {
        val device = this.getDevice(dsn) ?: run {
            success(TimeZone.getDefault())
            return
        }

        device.fetchTimeZone({ timeZone ->
            timeZone.tzId?.let { success(TimeZone.getTimeZone(it)) } ?: success(TimeZone.getDefault())
        }, {
            success(TimeZone.getDefault())
        })
    }

    override fun registerDevice(deviceInfo: WifiDeviceInfo, success: (GarbeliaDevice) -> Unit, failure: (Exception) -> Unit) {

        // Only the SDK-specific info subtype carries the fields used below.
        if (deviceInfo !is AylaWifiDeviceInfo) {
            failure(Exception("Device info is not of correct type AylaWifiDeviceInfo"))
            return
        }

        val registrationCandidate = AylaRegistrationCandidate()
        registrationCandidate.dsn = deviceInfo.dsn
        registrationCandidate.setRegistrationType(deviceInfo.registrationType)

        // AP mode sends the token as a setup token. Every other registration type needs the LAN IP
        // and sends the token as a registration token.
        if (deviceInfo.registrationType == AylaDevice.RegistrationType.APMode) {
            registrationCandidate.setupToken = deviceInfo.token
        } else {
            registrationCandidate.setLanIp(deviceInfo.lanIp)
            registrationCandidate.registrationToken = deviceInfo.token
        }

        // aylaRegistration must be set before this call, or the !! throws. A device that registers
        // but has a model the factory cannot build is still reported through failure.
        aylaRegistration!!.registerCandidate(registrationCandidate,{ registeredDevice ->
            GarbeliaDeviceFactory.buildGarbeliaDevice(registeredDevice.dsn, registeredDevice.oemModel)?.let { success(it) }
                ?: failure(Exception("Registered device model is not supported"))
        }, {
            failure(it)
        })
    }

    // For an unknown DSN neither callback runs.
    override fun removeDevice(device: GarbeliaDevice, success: () -> Unit, failure: () -> Unit) {
        this.device(device.dsn)?.also {
            it.unregister({
                success()
            }, {
                failure()
            })
        }
    }

    // String values are trimmed and other values are turned into text with toString, so an Int 5
    // becomes "5". The result is null when the device, property or value is missing.
    override fun getStringValue(dsn: String, name: String): String? = this.device(dsn)?.getProperty(name)?.value?.let {
        when (it) {
            is String -> it.trim()
            else -> it
        }
    }?.toString()

    // Only Int values are read. Because the call is `.value.let` rather than `?.let`, a null value
    // reaches the when and gives 0, and so does a String such as "7".
    override fun getIntValue(dsn: String, name: String): Int = this.device(dsn)?.getProperty(name)?.value.let {
        when (it) {
            is Int -> it
            else -> 0
        }
    }

    // Only Int values count: 1 gives true, 0 gives false, and null or any other type gives false.
    override fun getBooleanValue(dsn: String, name: String): Boolean = this.device(dsn)?.getProperty(name)?.value.let {
        when (it) {
            is Int -> it != 0
            else -> false
        }
    }

    override fun hasPropertyInitialized(dsn: String, name: String): Boolean = this.device(dsn)?.hasProperty(name) ?: false

    // Converts the SDK Date to a local date-time in the system default zone. The result is null if
    // the device, the property or the timestamp is missing.
    override fun getPropertyLastUpdate(dsn: String, propertyName: String): LocalDateTime? = this.device(dsn)?.getProperty(propertyName)?.dataUpdatedAt?.toInstant()?.atZone(
        ZoneId.systemDefault())?.toLocalDateTime()


    // On success, listeners are told the device changed before success runs. An unknown device or
    // property calls neither callback.
    override fun setPropertyValue(dsn: String, name: String, value: Any, success: () -> Unit, failure: (Exception) -> Unit) {
        this.device(dsn)?.also { device ->
            device.getProperty(name)?.also { property ->
                property.createDatapoint(value, null, {
                    notifyListenersDeviceChanged(dsn)
                    success()
                }, {
                    failure(it)
                })
            }
        }
    }

    // Device config and device commands are not handled by this service; these three methods
    // report failure at once.
    override fun getDeviceConfig(dsn: String, appliedOnly: Boolean, success: (deviceConfigResponse: DeviceConfigResponse) -> Unit, failure: () -> Unit) {
        failure()
    }
    override fun setDeviceConfig(dsn: String, schemaVersion: Int, config: Map<String, Any>, success: () -> Unit, failure: () -> Unit) {
        failure()
    }

    override fun sendDeviceCommand(deviceCommand: GoogleDeviceCommand, success: () -> Unit, failure: () -> Unit) {
        failure()
    }

    // These pause and resume polling on the manager as a whole. Per-device polling is started in
    // the deviceList getter.
    override fun stopPolling() {
        getDeviceManager()?.stopPolling()
    }
    override fun startPolling() {
        getDeviceManager()?.startPolling()
    }

    override fun getAylaProperty(dsn: String, name: String): AylaProperty<Any>? = this.device(dsn)?.getProperty(name)

    override fun getDevice(dsn: String): AylaDevice? = this.device(dsn)

    override fun setBulkPropertiesOnDevice(dsn: String, properties: Map<String, Any>, success: () -> Unit, failure: () -> Unit) {
        val aylaKeys = properties.keys.toTypedArray()
        val aylaDevice = this.device(dsn) ?: return failure()
        // The named properties are fetched from the cloud first, so that getProperty below can
        // find them.
        aylaDevice.fetchPropertiesCloud(aylaKeys, { aylaPropertys: Array<out AylaProperty<Any>>? ->

            val batchRequests = mutableListOf<AylaDatapointBatchRequest>()
            // Keys that still have no property after the fetch are dropped from the batch without
            // an error.
            for ((key, value) in properties.entries) {
                aylaDevice.getProperty(key)?.also { property ->
                    batchRequests.add(AylaDatapointBatchRequest(value, property))
                }
            }

            // A missing manager reports failure. The responses array is not checked, so success
            // only means the batch call itself succeeded.
            getDeviceManager()?.also {
                it.createDatapointBatch(batchRequests.toTypedArray(), { array: Array<out AylaDatapointBatchResponse>? ->
                    success()
                }, {
                    failure()
                })
            } ?: failure()

        }, {
            failure()
        })
    }

    override fun fetchPropertyAlertsForDevice(dsn: String, propertyName: String, success: (alertState: GarbeliaAlert) -> Unit, failure: (Error) -> Unit) {
        // An unknown device or property fails at once with a plain Error.
        val property = this.device(dsn)?.getProperty(propertyName)

        if (property == null) {
            failure(Error())
            return
        }


        property.fetchTriggers({ aylaPropertyTriggers ->
            val alertState = GarbeliaAlert(property.displayName, propertyName)
            // Matching uses contains on the nickname, so any trigger whose nickname includes a
            // suffix feeds the alert. SMS and push matches both write comparisonType and baseName,
            // so the last matching trigger wins. For example, a nickname made of a base name
            // followed by SMS_TRIGGER gives that base name.
            for (trigger in aylaPropertyTriggers as Array<AylaPropertyTrigger>) {

                if (trigger.propertyNickname.contains(SMS_TRIGGER)) {
                    alertState.isSmsActive = trigger.active
                    alertState.smsTriggerValue = trigger.value
                    alertState.comparisonType = trigger.compareType
                    alertState.baseName = trigger.propertyNickname.replace(SMS_TRIGGER, "")
                }

                if (trigger.propertyNickname.contains(PUSH_TRIGGER)) {
                    alertState.isPushActive = trigger.active
                    alertState.pushTriggerValue = trigger.value
                    alertState.comparisonType = trigger.compareType
                    alertState.baseName = trigger.propertyNickname.replace(PUSH_TRIGGER, "")
                }
            }

            success(alertState)
        }, {
            failure(Error("Ayla Error"))
        })
    }

    override fun updatePropertyAlertsForDevice(dsn: String, desiredAlertState: GarbeliaAlert, finished: () -> Unit) {
        val device = this.device(dsn) ?: run {
            finished()
            return
        }

        // If the property is not held locally, it is fetched from the cloud by name and the first
        // returned property is used.
        val property = device.getProperty(desiredAlertState.propertyName) ?: run {
            device.fetchPropertiesCloud(arrayOf(desiredAlertState.propertyName), { properties ->
                val property = properties[0]
                this.updateAlertForProperty(desiredAlertState, finished, property, dsn)
            }, {
                finished()
            })
            return
        }

        this.updateAlertForProperty(desiredAlertState, finished, property, dsn)

    }

    private fun updateAlertForProperty(desiredAlertState: GarbeliaAlert, finished: () -> Unit, property: AylaProperty<Any>, dsn: String) {

        // Without a baseName no trigger nickname can be formed, so the method finishes without
        // changes.
        val baseName = desiredAlertState.baseName ?: run {
            finished()
            return
        }

        val validSmsContacts = GarbeliaNotificationsHelper.getValidSmsContacts()

        // Only the first valid SMS contact receives the alert.
        val validSms = validSmsContacts.firstOrNull()


        // SMS is handled only when a contact exists and isSmsActive is set. Push is handled
        // whenever isPushActive is set. For example, a contact plus isSmsActive = null and
        // isPushActive = false gives a counter target of 1.
        val smsCount = if (validSms != null && desiredAlertState.isSmsActive != null) 1 else 0

        val pushCount = if (desiredAlertState.isPushActive != null) 1 else 0

        // The target is the number of channels handled. Each channel's create or update path
        // increments the counter once.
        val counter = SimpleCounter(smsCount + pushCount) { finished() }

        val hasPush = pushCount != 0
        val hasSms = smsCount != 0

        property.fetchTriggers({ aylaPropertyTriggers ->
            val triggers = aylaPropertyTriggers as Array<AylaPropertyTrigger>

            if (hasPush) {

                val triggerNickname = baseName + PUSH_TRIGGER

                // Unlike the fetch path, this needs an exact nickname match.
                val pushTiggers = triggers.filter {
                    it.propertyNickname == triggerNickname
                }

                // With no matching trigger one is created. Otherwise the first match is updated
                // and the rest are deleted.
                if (pushTiggers.isEmpty()) {
                    this.createPushTrigger(dsn, property, triggerNickname, desiredAlertState) {
                        counter.increment()
                    }
                } else {
                    this.updateTriggers(
                        property,
                        pushTiggers.toTypedArray(),
                        desiredAlertState.isPushActive,
                        desiredAlertState.pushTriggerValue,
                        desiredAlertState.comparisonType
                    ) {
                        counter.increment()
                    }
                }
            }

            if (hasSms) {

                val triggerNickname = baseName + SMS_TRIGGER

                val smsTiggers = triggers.filter {
                    it.propertyNickname == triggerNickname
                }

                if (smsTiggers.isEmpty()) {
                    // validSms is not null here, because hasSms needs validSms != null.
                    this.createSmsTrigger(dsn, property, triggerNickname, desiredAlertState, validSms!!) {
                        counter.increment()
                    }
                } else {
                    this.updateTriggers(
                        property,
                        smsTiggers.toTypedArray(),
                        desiredAlertState.isSmsActive,
                        desiredAlertState.smsTriggerValue,
                        desiredAlertState.comparisonType
                    ) {
                        counter.increment()
                    }
                }
            }
        }, {
            // If the trigger fetch fails, finished runs directly and the counter is bypassed.
            finished()
        })
    }

    // Creates the trigger first, then attaches an SMS app for the contact to the created trigger.
    // finished runs once on every outcome, so the caller's counter always advances.
    private fun createSmsTrigger(dsn: String, property: AylaProperty<Any>, triggerNickname: String, desiredAlertState: GarbeliaAlert, validSms: AylaContact, finished: () -> Unit) {
        val newTrigger = AylaPropertyTrigger().apply {
            deviceNickname = dsn
            baseType = property.baseType
            triggerType = TRIGGER_TYPE_COMPARE_ABSOLUTE
            propertyNickname = triggerNickname
            active = desiredAlertState.isSmsActive
            value = desiredAlertState.smsTriggerValue
            compareType = desiredAlertState.comparisonType
        }

        property.createTrigger(newTrigger, { trigger ->
            val app = AylaPropertyTriggerApp().apply {
                nickname = GarbeliaNotificationsHelper.AppTriggerType.SMS.stringValue()
                configureAsSMS(validSms, desiredAlertState.alertText)
            }

            // An app-creation error is also reported as finished. The trigger then exists with no
            // app attached.
            trigger.createApp(app, {
                finished()
            }, {
                finished()
            })
        }, {
            finished()
        })

    }

    // Works like createSmsTrigger, but the attached app sends a push message to the registration
    // id held by PushNotification.
    private fun createPushTrigger(dsn: String, property: AylaProperty<Any>, triggerNickname: String, desiredAlertState: GarbeliaAlert, finished: () -> Unit) {
        val newTrigger = AylaPropertyTrigger().apply {
            deviceNickname = dsn
            baseType = property.baseType
            triggerType = TRIGGER_TYPE_COMPARE_ABSOLUTE
            propertyNickname = triggerNickname
            active = desiredAlertState.isPushActive
            value = desiredAlertState.pushTriggerValue
            compareType = desiredAlertState.comparisonType
        }

        property.createTrigger(newTrigger, { trigger ->

            val app = AylaPropertyTriggerApp().apply {
                nickname = GarbeliaNotificationsHelper.AppTriggerType.PUSH.stringValue()
                configureAsPushFCM(PushNotification._registrationId, desiredAlertState.alertText, null, null)
            }

            trigger.createApp(app, {
                finished()
            }, {
                finished()
            })
        }, {
            finished()
        })
    }

    // The first matching trigger is updated, any further duplicates are deleted.
    private fun updateTriggers(property: AylaProperty<Any>, triggers: Array<AylaPropertyTrigger>, active: Boolean?, triggerValue: String?, comparisonType: String?, finished: () -> Unit) {

        // Each update or delete increments the counter on success and on failure alike, so one
        // failing call does not keep finished from running.
        val counter = SimpleCounter(triggers.size) { finished() }

        var isFirst = true

        for (trigger in triggers) {
            if (isFirst) {
                // The desired values are written into the fetched trigger object before it is sent
                // back as an update.
                trigger.apply {
                    this.active = active
                    this.value = triggerValue
                    this.compareType = comparisonType
                }

                property.updateTrigger(trigger, {
                    counter.increment()
                }, {
                    counter.increment()
                })


                isFirst = false
            } else {
                property.deleteTrigger(trigger, {
                    counter.increment()
                }, {
                    counter.increment()
                })
            }
        }
    }

    override fun onLogin() {
        val deviceManager = getDeviceManager()

        val deviceManagerState = deviceManager?.state

        // The listener is added before the state check. A manager that is already Ready or Paused
        // sends no further state change or list change, so the list and loading are reported here.
        deviceManager?.addListener(this)

        if (deviceManagerState == AylaDeviceManager.DeviceManagerState.Ready ||
            deviceManagerState == AylaDeviceManager.DeviceManagerState.Paused
        ) {

            this.hasLoadedDevices = true
            this.notifyListenersDeviceListChanged()
            this.notifyListenersDevicesLoaded()
        }
    }

    override fun onLogout() {
        // Detaching here stops manager events after logout. Clearing the flag lets the next Ready
        // change report loading again.
        getDeviceManager()?.removeListener(this)
        this.hasLoadedDevices = false
    }

    // Init, error and failure events from the manager are ignored.
    override fun deviceManagerInitComplete(deviceFailures: MutableMap<String, AylaError>) { }
    override fun deviceListChanged(change: ListChange) {
        this.notifyListenersDeviceListChanged()
    }

    override fun deviceManagerError(error: AylaError) { }
    override fun deviceManagerInitFailure(error: AylaError, failureState: AylaDeviceManager.DeviceManagerState) { }
    // Only the first change to Ready after a reset reports loaded. The flag also keeps this from
    // repeating a report already made in onLogin.
    override fun deviceManagerStateChanged(oldState: AylaDeviceManager.DeviceManagerState, newState: AylaDeviceManager.DeviceManagerState) {
        if (newState == AylaDeviceManager.DeviceManagerState.Ready) {
            if (!this.hasLoadedDevices) {
                this.hasLoadedDevices = true
                this.notifyListenersDevicesLoaded()
            }
        }
    }

    // These events come from the device listeners added in the deviceList getter. A null device is
    // ignored.
    override fun deviceChanged(device: AylaDevice?, change: Change) {
        device?.also {
            this.notifyListenersDeviceChanged(it.dsn)
        }
    }

    override fun deviceError(device: AylaDevice, error: AylaError) { }
    override fun deviceLanStateChanged(device: AylaDevice, lanModeEnabled: Boolean, error: AylaError?) { }

    // Linear search of the manager's current devices for an exact DSN match. Returns null with no
    // manager or no match.
    private fun device(dsn: String) = getDeviceManager()?.devices?.firstOrNull {
        it.dsn == dsn
    }

    // Trigger type set on every trigger created by this service.
    private val TRIGGER_TYPE_COMPARE_ABSOLUTE = "compare_absolute"
}
