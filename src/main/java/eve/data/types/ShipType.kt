/*
 * A ship type: the hull the fitting engine builds a fit around. Strategic cruisers take one
 * subsystem of each kind, and tactical destroyers switch between tactical modes.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class ShipType(data: ItemTypeData) : EveItemType(data) {

    /** The subsystem types that fit this ship, by kind; empty for ships that take none. */
    var subsystemTypes: Map<SubsystemType.Kind, List<SubsystemType>> = emptyMap()
        internal set

    /** The tactical modes of this ship; empty for ships that have none. */
    var tacticalModes: List<TacticalModeType> = emptyList()
        internal set

    val usesSubsystems: Boolean get() = subsystemTypes.isNotEmpty()
}
