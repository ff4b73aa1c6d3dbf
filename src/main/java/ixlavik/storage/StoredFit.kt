/*
 * A fit as the fit repository keeps it: plain values only, items by the ids of their types and
 * other fits by their fit ids, so it can be written to a file and read back before the fitting
 * engine builds it. Also the extra attributes a stored module may carry (spoolup and adaptation
 * cycles) and the error for a stored fit that can't be read.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module
import ixlavik.utils.currentTimeMillis

data class StoredFit(
    /** Null until the repository assigns one. */
    val id: Int?,
    val creationTime: Long,
    val lastModifiedTime: Long,
    val name: String,
    val tags: List<String> = emptyList(),
    /** The skill set; null for fits stored before they had one, which get the default. */
    val skillSetId: Int? = null,
    val shipTypeId: Int,
    val securityStatus: Double? = null,
    val isFlagship: Boolean = false,
    val tacticalMode: StoredTacticalMode? = null,
    val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>? = null,
    /** The racks list their slots up to the last module; empty slots are null. */
    val highSlotRack: List<StoredModule?> = emptyList(),
    val medSlotRack: List<StoredModule?> = emptyList(),
    val lowSlotRack: List<StoredModule?> = emptyList(),
    val rigs: List<StoredModule?> = emptyList(),
    val droneGroups: List<StoredDroneGroup> = emptyList(),
    val cargoItems: List<StoredCargoItem> = emptyList(),
    val implants: List<StoredImplant> = emptyList(),
    val boosters: List<StoredBooster> = emptyList(),
    val environments: List<StoredEnvironment> = emptyList(),
    val commandEffects: List<StoredRemoteEffect> = emptyList(),
    val hostileEffects: List<StoredRemoteEffect> = emptyList(),
    val friendlyEffects: List<StoredRemoteEffect> = emptyList(),
    /** Modules acting on the fit; an OFFLINE one is switched off. */
    val moduleEffects: List<StoredModule> = emptyList(),
    /** Drones acting on the fit; an inactive group is switched off. */
    val droneEffects: List<StoredDroneGroup> = emptyList(),
    val incomingDamageEffects: List<StoredDamageEffect> = emptyList(),
) {

    /** What a copy does with the creation and last-modified times. */
    enum class FitTimes { Unchanged, Modified }

    /**
     * A copy with [name] and [tags], whose last-modified time is now when [times] is Modified.
     */
    fun copy(name: String = this.name, tags: List<String> = this.tags, times: FitTimes): StoredFit =
        copy(name = name, tags = tags, lastModifiedTime = if (times == FitTimes.Modified) currentTimeMillis() else lastModifiedTime)

    data class StoredTacticalMode(val itemId: Int)

    data class StoredSubsystem(val itemId: Int)

    data class StoredModule(
        val itemId: Int,
        val state: Module.State,
        val chargeId: Int? = null,
        val mutation: StoredMutation? = null,
        val extraAttributes: List<ExtraAttribute<Module>> = emptyList(),
    )

    /** A mutaplasmid applied to a module or drone type, and the attribute values it set. */
    data class StoredMutation(val mutaplasmidId: Int, val attributeIdsAndValues: List<Pair<Int, Double>>)

    data class StoredDroneGroup(val itemId: Int, val size: Int, val active: Boolean, val mutation: StoredMutation? = null)

    data class StoredCargoItem(val itemId: Int, val amount: Int)

    data class StoredImplant(val itemId: Int, val enabled: Boolean)

    data class StoredBooster(val itemId: Int, val enabled: Boolean, val activeSideEffectPenalizedAttributeIds: List<Int>)

    data class StoredEnvironment(val itemId: Int, val enabled: Boolean)

    /** The effect of the fit [fitId] on this fit. */
    data class StoredRemoteEffect(val fitId: Int, val enabled: Boolean)

    /** A source of the damage the fit takes. */
    sealed interface StoredDamageEffect {
        val enabled: Boolean

        data class PureDamage(override val enabled: Boolean, val damageType: DamageType, val damage: Double) : StoredDamageEffect
        data class Fit(override val enabled: Boolean, val amount: Int, val sourceFitId: Int) : StoredDamageEffect
        data class Ammo(override val enabled: Boolean, val amount: Int, val chargeItemId: Int) : StoredDamageEffect
        data class DroneGroup(override val enabled: Boolean, val amount: Int, val droneItemId: Int) : StoredDamageEffect
    }
}

/**
 * A setting of a fit item of kind [T] that the item's type doesn't determine.
 */
sealed interface ExtraAttribute<T>

data class SpoolupCyclesExtraAttribute(val cycles: SpoolupCycles) : ExtraAttribute<Module>

data class AdaptationCyclesExtraAttribute(val cycles: AdaptationCycles) : ExtraAttribute<Module>

/**
 * Thrown when a stored fit can't be read.
 */
class CorruptStoredFit(message: String) : Exception(message)
