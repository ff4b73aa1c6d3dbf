/*
 * A tactical mode of a tactical destroyer: a set of bonuses the ship switches between.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class TacticalModeType(data: ItemTypeData, val kind: Kind, val shipTypeId: Int) : EveItemType(data) {

    enum class Kind(val displayName: String) {
        DEFENSE("Defense"), SHARPSHOOTER("Sharpshooter"), PROPULSION("Propulsion");
    }
}
