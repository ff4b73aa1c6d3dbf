/*
 * An implant type: plugged into one of the character's ten implant slots.
 */
package eve.data.types

import eve.data.EveItemType
import eve.data.ItemTypeData

class ImplantType(data: ItemTypeData, val slot: Int) : EveItemType(data) {

    /** The zero-based slot index. */
    val slotIndex: Int get() = slot - 1
}
