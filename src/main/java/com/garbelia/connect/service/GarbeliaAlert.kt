package com.garbelia.connect.service

/**
 * Every field except baseName stays null until a secondary constructor or a caller sets it.
 */
class GarbeliaAlert(var baseName: String?) {
    var propertyName: String? = null
    var isPushActive: Boolean? = null
    var isSmsActive: Boolean? = null
    var alertText: String? = null

    var pushTriggerValue: String? = null
    var smsTriggerValue: String? = null
    var comparisonType: String? = null

    constructor(baseName: String?, propertyName: String) : this(baseName) {
        this.propertyName = propertyName
    }

    constructor(baseName: String?, propertyName: String, isPushActive: Boolean?, isSmsActive: Boolean?,
                triggerValue: String?, comparisonType: String?,
                alertText: String?) : this(baseName, propertyName) {
        this.isPushActive = isPushActive
        this.isSmsActive = isSmsActive
        // One triggerValue seeds both the push and SMS thresholds; they differ only if reassigned
        // afterwards.
        this.pushTriggerValue = triggerValue
        this.smsTriggerValue = triggerValue
        this.comparisonType = comparisonType
        this.alertText = alertText
    }
}
