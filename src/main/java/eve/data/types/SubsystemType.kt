/*
 * A strategic cruiser subsystem type, of one of four kinds, for one ship type.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class SubsystemType(data: ItemTypeData, val kind: Kind, val shipTypeId: Int) : EveItemType(data) {

    /** The kinds of subsystem, in the order of their slots in the game. */
    enum class Kind(val displayName: String) {
        CORE("Core"), DEFENSIVE("Defensive"), OFFENSIVE("Offensive"), PROPULSION("Propulsion");
    }
}
