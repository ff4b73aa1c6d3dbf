/*
 * The module slots of a rack as the fit editor shows them: one row per slot, except that, while
 * weapons are grouped, identical weapons (same type, charge, state and cycles) share one row and
 * are edited together. The groups follow from what is fitted, so every edit that changes the
 * modules changes the rows too. Also the rules for where a group grows, which slots a fitted weapon
 * fills, and which slot "remove one" clears.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.*
import eve.data.ModuleSlotType
import eve.data.types.ModuleType
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module

/**
 * Slots of one rack that show as one row and are edited together.
 */
@Immutable
sealed class ModuleSlotGroup(val fit: Fit, val slotType: ModuleSlotType) {

    abstract val slotIndices: List<Int>

    val firstSlotIndex: Int get() = slotIndices.first()

    /** The number of slots, shown before the module's name; null for a single slot, which shows none. */
    abstract val slotCountOrNull: Int?

    /** The module standing for the group's modules (they are alike): the one in its first slot. */
    val repModule: Module? get() = fit.modules.inSlot(slotType, firstSlotIndex)

    fun requireRepModule(): Module = repModule ?: error("No module in the $slotType slot ${slotIndices.first()}")

    override fun equals(other: Any?) =
        other is ModuleSlotGroup && other.javaClass == javaClass && other.fit == fit && other.slotType == slotType && other.slotIndices == slotIndices

    override fun hashCode() = (fit.hashCode() * 31 + slotType.hashCode()) * 31 + slotIndices.hashCode()
}

class SingleModuleSlot(fit: Fit, slotType: ModuleSlotType, val slotIndex: Int) : ModuleSlotGroup(fit, slotType) {
    override val slotIndices = listOf(slotIndex)
    override val slotCountOrNull: Int? get() = null
}

class MultiModuleSlot(fit: Fit, slotType: ModuleSlotType, override val slotIndices: List<Int>) : ModuleSlotGroup(fit, slotType) {

    val slotCount: Int get() = slotIndices.size

    override val slotCountOrNull: Int get() = slotCount

    /** The slot cleared when the group loses one module: its last, so its first module stays. */
    fun slotToClearWhenRemovingFromGroup(): Int = slotIndices.last()
}

/**
 * The state a module fitted into a slot group gets.
 */
sealed interface NewModuleState {
    /** The state of the module it replaces, or the type's default in an empty slot. */
    data object PreserveReplaced : NewModuleState

    data class Specified(val state: Module.State) : NewModuleState
}

/**
 * Whether the fit editor groups identical weapons into one row, and the rows of each rack.
 */
class ModuleSlotGroupsState {

    var groupWeapons: Boolean by mutableStateOf(true)

    /**
     * The slot groups of [fit]'s [slotType] rack, in slot order: each slot worth showing is in
     * exactly one.
     */
    fun slotGroups(fit: Fit, slotType: ModuleSlotType): List<ModuleSlotGroup> {
        val slotIndices = 0 until fit.modules.relevantSlotCount(slotType)
        if (!groupWeapons)
            return slotIndices.map { SingleModuleSlot(fit, slotType, it) }
        val slotsByKey = slotIndices.groupBy { index ->
            fit.modules.inSlot(slotType, index)?.takeIf { it.type.isWeapon }?.let(::GroupingKey) ?: index
        }
        return slotsByKey.values.map { indices ->
            if (indices.size == 1) SingleModuleSlot(fit, slotType, indices.single()) else MultiModuleSlot(fit, slotType, indices)
        }
    }

    // What identical modules have alike
    private data class GroupingKey(val type: ModuleType, val charge: Any?, val state: Module.State, val spoolup: Any?, val adaptation: Any?) {
        constructor(module: Module) : this(module.type, module.loadedCharge?.type, module.state, module.spoolupCycles, module.adaptationCycles)
    }
}

val LocalModuleSlotGroupsState = compositionLocalOf { ModuleSlotGroupsState() }

private val ModuleType.isWeapon get() = isTurret || isLauncher

/**
 * The empty slot of the rack (within the ship's slots) a group whose first slot is
 * [firstSlotIndex] grows into: the first after it, else the first before it; null when there is
 * none.
 */
fun findEmptySlotForAddingToGroup(fit: Fit, slotType: ModuleSlotType, firstSlotIndex: Int): Int? {
    val slots = 0 until fit.fitting.slots[slotType]
    val isEmpty = { index: Int -> fit.modules.inSlot(slotType, index) == null }
    return slots.firstOrNull { it > firstSlotIndex && isEmpty(it) } ?: slots.firstOrNull(isEmpty)
}

/**
 * The slots a module of [moduleType] chosen for [slotGroup] is fitted into. While weapons are
 * grouped, a weapon chosen for an empty slot goes into every empty slot of the rack it has a free
 * hardpoint for, as one group; otherwise it goes into the group's own slots.
 */
fun updatedSlotGroupWhenFittingModule(
    fit: Fit,
    moduleType: ModuleType,
    slotGroup: ModuleSlotGroup,
    groupWeapons: Boolean,
): ModuleSlotGroup {
    if (!groupWeapons || !moduleType.isWeapon || slotGroup !is SingleModuleSlot || slotGroup.repModule != null)
        return slotGroup
    val hardpoints = if (moduleType.isTurret) fit.fitting.turretHardpoints else fit.fitting.launcherHardpoints
    val freeHardpoints = hardpoints.total - hardpoints.used
    val otherEmptySlots = (0 until fit.fitting.slots[slotGroup.slotType]).filter {
        it != slotGroup.slotIndex && fit.modules.inSlot(slotGroup.slotType, it) == null
    }
    val slotIndices = listOf(slotGroup.slotIndex) + otherEmptySlots.take((freeHardpoints - 1).coerceAtLeast(0))
    return if (slotIndices.size == 1) slotGroup else MultiModuleSlot(fit, slotGroup.slotType, slotIndices.sorted())
}

/**
 * The slot "remove one" clears for the single slot [slotIndex]: the last slot of the rack holding
 * the same type of module, which may be [slotIndex] itself; null when the slot is empty.
 */
fun slotToClearWhenRemovingSameItem(fit: Fit, slotType: ModuleSlotType, slotIndex: Int): Int? {
    val type = fit.modules.inSlot(slotType, slotIndex)?.type ?: return null
    return fit.modules.slotsInRack(slotType).indexOfLast { it?.type == type }
}
