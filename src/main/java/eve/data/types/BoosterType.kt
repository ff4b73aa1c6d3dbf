/*
 * A booster type: taken into one of the character's booster slots, it gives a bonus and has side
 * effects, each of which may or may not strike the pilot.
 */
package eve.data.types

import eve.data.Attribute
import eve.data.Effect
import eve.data.EveItemType
import eve.data.ItemTypeData

class BoosterType(data: ItemTypeData, val slot: Int, val sideEffects: List<SideEffect>) : EveItemType(data) {

    /** The zero-based slot index. */
    val slotIndex: Int get() = slot - 1

    /**
     * A side effect: an effect that applies a penalty through [penalizedAttribute] when active.
     */
    class SideEffect(val effect: Effect, val penalizedAttribute: Attribute<*>) {
        override fun equals(other: Any?) = other is SideEffect && other.penalizedAttribute == penalizedAttribute
        override fun hashCode() = penalizedAttribute.hashCode()
    }
}
