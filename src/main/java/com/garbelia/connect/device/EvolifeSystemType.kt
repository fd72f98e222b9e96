/*
 * Lists the system types, each with the integer code it exposes through Mappable.
 */
package com.garbelia.connect.device

import com.garbelia.connect.util.Mappable

enum class EvolifeSystemType(override val value: Int) : Mappable {
    Softener(0),
    Filter(1);
}
