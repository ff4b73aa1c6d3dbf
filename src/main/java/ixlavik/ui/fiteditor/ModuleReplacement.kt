/*
 * The module edits the module slot actions are made of: replacing the module of a slot (fitting,
 * removing or swapping it), changing the state of a group's modules and loading a charge into
 * them; the charge a newly fitted module comes loaded with; and ModuleSlotActions, the callbacks
 * a module slot row calls, each making its edit through the undo/redo queue.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.*
import ixlavik.fitting.items.Module
import ixlavik.utils.UndoRedoAction

/**
 * Takes the module [removed] out of its slot and fits [fitted] into its slot; either may be null.
 */
class ModuleReplacement(
    private val fit: Fit,
    private val removed: ModuleInfo?,
    private val fitted: ModuleInfo?,
) : FitEditingAction {

    override fun FittingEngine.ModificationScope.performEdit() {
        removed?.removeFrom(this, fit)
        fitted?.fitTo(this, fit)
    }

    override fun FittingEngine.ModificationScope.revertEdit() {
        fitted?.removeFrom(this, fit)
        removed?.fitTo(this, fit)
    }
}

/**
 * Sets the modules in the [slotIndices] of the [slotType] rack to [newState]; reverting sets them
 * to [prevState].
 */
class ModuleStateChange(
    private val fit: Fit,
    private val slotType: ModuleSlotType,
    private val slotIndices: List<Int>,
    private val prevState: Module.State,
    private val newState: Module.State,
) : FitEditingAction {

    private fun FittingEngine.ModificationScope.setStates(state: Module.State) {
        for (slotIndex in slotIndices)
            fit.modules.inSlot(slotType, slotIndex)?.let { setState(it, state) }
    }

    override fun FittingEngine.ModificationScope.performEdit() = setStates(newState)

    override fun FittingEngine.ModificationScope.revertEdit() = setStates(prevState)
}

/**
 * Loads [chargeType] (or, when null, no charge) into the modules of [slotGroup]; reverting loads
 * each module's charge back. Null when none of them would change.
 */
fun setChargeAction(fit: Fit, slotGroup: ModuleSlotGroup, chargeType: ChargeType?): FitEditingAction? {
    val slotType = slotGroup.slotType
    val prevCharges = slotGroup.slotIndices.associateWith { fit.modules.inSlot(slotType, it)?.loadedCharge?.type }
    if (prevCharges.values.all { it == chargeType })
        return null

    fun FittingEngine.ModificationScope.setCharges(chargeOf: (Int) -> ChargeType?) {
        for (slotIndex in slotGroup.slotIndices)
            fit.modules.inSlot(slotType, slotIndex)?.let { setCharge(it, chargeOf(slotIndex)) }
    }

    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() = setCharges { chargeType }
        override fun FittingEngine.ModificationScope.revertEdit() = setCharges(prevCharges::getValue)
    }
}

/**
 * The charge a module of [moduleType] fitted into [fit] comes with: the one another module of its
 * type in the fit has, else the first it can load; null for modules that load none.
 */
fun preloadedCharge(fit: Fit, moduleType: ModuleType): ChargeType? {
    if (!moduleType.canLoadCharges)
        return null
    return fit.modules.all.firstOrNull { it.type == moduleType && it.loadedCharge != null }?.loadedCharge?.type
        ?: fit.eveData.chargesForModule(moduleType).firstOrNull()
}

/**
 * What a module slot row can do; each function makes its edit through the undo/redo queue (see
 * rememberModuleSlotActions).
 */
class ModuleSlotActions(
    /** Why a module of the type can't be fitted into the slot, or null when it can. */
    val cannotFitReason: (ModuleType) -> String?,
    /** Fits the type, keeping the replaced module's state when asked, and animating the carousel when asked. */
    val fitModule: (ModuleType, preserveState: Boolean, triggerCarouselAnimation: Boolean) -> Unit,
    /** The action replacing the slot's modules with the type, keeping their state; null when it changes nothing. */
    val replacementAction: (ModuleType) -> FitEditingAction?,
    val canMoveSlots: () -> Boolean,
    val moveSlotTo: (targetSlotIndex: Int) -> Unit,
    val canMoveSlotBy: (indexOffset: Int) -> Boolean,
    val moveSlotBy: (indexOffset: Int) -> Unit,
    val clear: () -> Unit,
    val setState: (Module.State) -> Unit,
    val togglePrimaryState: () -> Unit,
    val toggleOnlineState: () -> Unit,
    val toggleOverloadState: () -> Unit,
    val canAddOne: () -> Boolean,
    val addOne: () -> Unit,
    val canRemoveOne: () -> Boolean,
    val removeOne: () -> Unit,
    val setSpoolupCycles: (Module, SpoolupCycles) -> Unit,
    val setAdaptationCycles: (Module, AdaptationCycles) -> Unit,
)

/**
 * Changes to how a rack's slots are grouped, made along with the edits of the modules in them, so
 * they are undone together. The racks group identical weapons by what is fitted, so their rows
 * follow the module edits by themselves and they pass no grouping actions.
 */
interface RackSlotGroupingActions {
    fun disbandGroupAction(slotGroup: MultiModuleSlot): UndoRedoAction<FitEditorUndoRedoContext>?
    fun addSlotAction(slotGroup: MultiModuleSlot, slotIndex: Int): UndoRedoAction<FitEditorUndoRedoContext>?
    fun removeSlotAction(slotGroup: MultiModuleSlot, slotIndex: Int): UndoRedoAction<FitEditorUndoRedoContext>?
}
