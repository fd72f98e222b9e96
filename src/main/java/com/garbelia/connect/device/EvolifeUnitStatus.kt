/*
 * Lists the unit statuses, each carrying its integer Mappable code from 0 to 3.
 */
package com.garbelia.connect.device

import com.garbelia.connect.util.Mappable

enum class EvolifeUnitStatus(override val value: Int) : Mappable {
    Initializing(0),
    Service(1),
    Regen(2),
    Error(3)
}
