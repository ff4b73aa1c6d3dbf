/*
 * A module type: fitted into a slot of a ship's high, medium, low or rig rack, it may be
 * activated, overloaded, may load charges and may be limited in how many of its group or type a
 * ship fits.
 */
package eve.data.types

import eve.data.Effect
import eve.data.EveItemType
import eve.data.ItemTypeData
import eve.data.ModuleSlotType

class ModuleType(data: ItemTypeData, val slotType: ModuleSlotType) : EveItemType(data), MutableType {

    // Every module has the "online" effect, which the game starts as an activation when it onlines the module
    val isActivable: Boolean
        get() = effects.any { it.category == Effect.Category.ACTIVE && it.name != "online" } || hasEffect(Effect.Category.TARGET)

    val isOverloadable: Boolean get() = hasEffect(Effect.Category.OVERLOAD)

    val isTurret: Boolean get() = hasEffect("turretFitted")

    val isLauncher: Boolean get() = hasEffect("launcherFitted")

    /** The charge groups this module loads, and the charge size it needs, if any. */
    var chargeGroupIds: Set<Int> = emptySet()
        internal set
    var chargeSize: Int? = null
        internal set

    var maxGroupFitted: Int? = null
        internal set
    var maxTypeFitted: Int? = null
        internal set

    /** Rig size (for rigs), matched against the ship's. */
    var rigSize: Int? = null
        internal set

    /** The ship groups and types this module can be fitted to; empty when it fits any ship. */
    var canFitShipGroupIds: Set<Int> = emptySet()
        internal set
    var canFitShipTypeIds: Set<Int> = emptySet()
        internal set

    val canLoadCharges: Boolean get() = chargeGroupIds.isNotEmpty()

    /**
     * Whether [charge] can be loaded into this module: its group is one this module loads, its
     * size matches, it fits into the module's capacity and it is meant for this launcher group.
     */
    fun canLoadCharge(charge: ChargeType): Boolean =
        charge.groupId in chargeGroupIds &&
            (chargeSize == null || charge.chargeSize == null || chargeSize == charge.chargeSize) &&
            (capacity == 0.0 || charge.volume <= capacity) &&
            (charge.launcherGroupIds.isEmpty() || groupId in charge.launcherGroupIds)

    /**
     * Copies this type with the attribute values a mutaplasmid set, under [name].
     */
    fun mutated(mutation: eve.data.Mutation, name: String) =
        ModuleType(data.copy(name = name, attributeValues = attributeValues.with(mutation.mutatedAttributeValues), mutation = mutation), slotType).also {
            it.chargeGroupIds = chargeGroupIds; it.chargeSize = chargeSize; it.maxGroupFitted = maxGroupFitted
            it.maxTypeFitted = maxTypeFitted; it.rigSize = rigSize; it.canFitShipGroupIds = canFitShipGroupIds
            it.canFitShipTypeIds = canFitShipTypeIds; it.requiredSkills = requiredSkills
        }
}
