/*
 * Lists the regeneration triggers, each tied through Mappable to the integer code given in its
 * constructor.
 */
package com.garbelia.connect.device

import com.garbelia.connect.util.Mappable

enum class EvolifeRegenTrigger(override val value: Int) : Mappable {
    None(0),
    ManualNow(1),
    ManualTonight(2),
    FlowMeter(3),
    RegenIntervalDays(4),
    ExternalNow(5),
    ExternalTonight(6)
}
