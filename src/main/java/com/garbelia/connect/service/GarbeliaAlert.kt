/*
 * Mutable holder for one alert rule on a named property: push and SMS switches, trigger
 * thresholds, a comparison operator and message text. The constructors chain, each one filling
 * more fields after the previous one, and every field stays nullable so partly filled rules can
 * exist.
 */
package com.garbelia.connect.service

class GarbeliaAlert(var baseName: String?) {
    var propertyName: String? = null
    var isPushActive: Boolean? = null
    var isSmsActive: Boolean? = null
    var alertText: String? = null

    var pushTriggerValue: String? = null
    var smsTriggerValue: String? = null
    var comparisonType: String? = null

    /**
     * baseName passes straight to the primary constructor, and this constructor adds only
     * propertyName.
     */
    constructor(baseName: String?, propertyName: String) : this(baseName) {
        this.propertyName = propertyName
    }

    /**
     * The first parameter, named type here, is stored in baseName through the chained constructor.
     */
    constructor(type: String?, propertyName: String, pushActive: Boolean?, smsActive: Boolean?,
                value: String?, operator: String?,
                alertTextMessage: String?) : this(type, propertyName) {
        this.isPushActive = pushActive
        this.isSmsActive = smsActive
        // One value seeds both the push and SMS thresholds; they differ only if reassigned
        // afterwards.
        this.pushTriggerValue = value
        this.smsTriggerValue = value
        this.comparisonType = operator
        this.alertText = alertTextMessage
    }
}
