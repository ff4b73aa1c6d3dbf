/*
 * A charge type: ammunition, missiles, capacitor booster charges and nanite paste, loaded into
 * modules (or carried in the cargohold).
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class ChargeType(data: ItemTypeData) : EveItemType(data) {

    /** The charge size (1 small to 4 capital), for charges that have one. */
    var chargeSize: Int? = null
        internal set

    /** The launcher groups this charge is made for; empty when any module of its group takes it. */
    var launcherGroupIds: Set<Int> = emptySet()
        internal set
}
