/*
 * Builds undoable edits for module slots and the text that labels those slots. UI callbacks in
 * rememberModuleSlotActions call builder functions such as fitModulesToSlotGroupAction,
 * removeSlotGroupAction, moveSlotAction and the state toggles. Each builder returns a
 * FitEditingAction, or null when the edit would change nothing, and the callback hands a non-null
 * action to the undo/redo queue. Actions record slot indices and previous values when they are
 * built, so revert can restore them later. Every mutating callback first checks the `stale` flag,
 * and fitting or removing appends markStaleAction to the same undo step.
 * computeSuggestedModuleInfo previews a module on a temporary copy of the fit, and rackTitle and
 * moduleSlotText produce the labels.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.asCalibration
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.IxlavikContext
import ixlavik.fits.defaultState
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.indexInRack
import ixlavik.ui.ModuleShorteningType
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.effects.displayedModuleEffects
import ixlavik.ui.fiteditor.effects.displayedModuleRange
import ixlavik.ui.invalidContent
import ixlavik.ui.shortName
import ixlavik.ui.widgets.FittingSingleLineText
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

/**
 * Builds a ModuleReplacement for one slot. The removed side is taken from the module now in the
 * slot, and the fitted side is built from `type` and the other arguments. Either side can be null,
 * so the result may be a pure fit, a pure removal or a swap.
 */
private fun moduleReplacement(
    fit: Fit,
    type: ModuleType?,
    state: Module.State,
    slotType: ModuleSlotType,
    slotIndex: Int,
    chargeType: ChargeType?,
    spoolupCycles: SpoolupCycles?,
    adaptationCycles: AdaptationCycles?,
): FitEditingAction? {
    val currentModule = fit.modules.inSlot(slotType, slotIndex)
    // Only types are compared. A slot that already holds this type with a different state or
    // charge counts as unchanged and gives null. An empty slot with a null type gives null for the
    // same reason.
    if (currentModule?.type == type)
        return null

    val removedModuleInfo = currentModule?.let { m ->
        ModuleInfo(slotIndex, m)
    }
    val fitModuleInfo = type?.let { t ->
        ModuleInfo(
            slotIndex,
            t,
            chargeType,
            state,
            spoolupCycles,
            adaptationCycles,
        )
    }
    return ModuleReplacement(fit, removedModuleInfo, fitModuleInfo)
}

/**
 * Copies an existing module into slotIndex of fit, taking its type, state, loaded charge type,
 * spoolup and adaptation cycles. The rack comes from the module type's slotType. The result is
 * null when the target slot already holds that type.
 */
fun fitModuleAction(
    fit: Fit,
    module: Module,
    slotIndex: Int,
): FitEditingAction? = moduleReplacement(
    fit,
    module.type,
    module.state,
    module.type.slotType,
    slotIndex,
    module.loadedCharge?.type,
    module.spoolupCycles,
    module.adaptationCycles,
)

context(eveData: EveData)
/**
 * Keeps the replaced module's charge only when four things hold: there is a replaced module, the
 * new type is a variant of it, the new type can load that charge, and the replaced module can load
 * charges at all. Otherwise it falls back to preloadedCharge for the new type. For example,
 * swapping for a variant of a charge-capable module that has nothing loaded returns null rather
 * than a preloaded charge.
 */
fun preloadedChargeWhenReplacingModule(
    fit: Fit,
    moduleType: ModuleType,
    replacedModule: Module?,
): ChargeType? {
    val currentChargeType = replacedModule?.loadedCharge?.type

    // A null charge counts as loadable, so an empty charge slot never blocks keeping the current
    // state.
    fun ModuleType.canLoad(chargeType: ChargeType?) =
        (chargeType == null) || canLoadCharge(chargeType)

    return if (
        replacedModule != null &&
        moduleType.isVariantOf(replacedModule.type) &&
        moduleType.canLoad(currentChargeType) &&
        replacedModule.canLoadCharges
    ) {
        currentChargeType
    } else {
        preloadedCharge(fit, moduleType)
    }
}

/**
 * Previous spoolup cycles carry over only to a variant of the replaced module. A missing replaced
 * module, a different type, or a replaced module whose spoolupCycles is null all fall back to
 * Maximum.
 */
fun replacedModuleSpoolupCycles(
    replacedModule: Module?,
    moduleType: ModuleType,
): SpoolupCycles = replacedModule
    ?.spoolupCycles
    ?.takeIf { moduleType.isVariantOf(replacedModule.type) }
    ?: SpoolupCycles.Maximum

/**
 * Follows the same rule as replacedModuleSpoolupCycles: cycles carry over only to a variant, and
 * everything else falls back to Maximum.
 */
fun replacedModuleAdaptationCycles(
    replacedModule: Module?,
    moduleType: ModuleType,
): AdaptationCycles = replacedModule
    ?.adaptationCycles
    ?.takeIf { moduleType.isVariantOf(replacedModule.type) }
    ?: AdaptationCycles.Maximum

// Returns null instead of a no-op edit if the module effectively hasn't changed.
fun fitModulesToSlotGroupAction(
    fit: Fit,
    moduleType: ModuleType,
    newModuleState: NewModuleState,
    slotGroup: ModuleSlotGroup,
    chargeType: ChargeType? = with(IxlavikContext.eveData) {
        // The default charge is derived from the group's representative module. It is evaluated
        // when the call is made.
        preloadedChargeWhenReplacingModule(fit, moduleType, slotGroup.repModule)
    },
): FitEditingAction? {
    val currentModule = slotGroup.repModule
    // Only the representative module is checked here. Other slots in the group that already hold
    // moduleType are dropped later by mapNotNull.
    if (moduleType == currentModule?.type)
        return null

    // PreserveReplaced with a module present keeps that module's state. Specified uses the given
    // state. PreserveReplaced on an empty group falls through to the type's default state.
    val moduleState = when (newModuleState) {
        NewModuleState.PreserveReplaced if currentModule != null ->
            currentModule.state

        is NewModuleState.Specified ->
            newModuleState.state

        else ->
            with(IxlavikContext.eveData) { defaultState(moduleType) }
    }

    // Cycles are derived once from the representative module and applied to every slot in the
    // group.
    val spoolupCycles = replacedModuleSpoolupCycles(currentModule, moduleType)
    val adaptationCycles = replacedModuleAdaptationCycles(currentModule, moduleType)

    // mapNotNull drops slots that already hold moduleType, so a partly matching group only changes
    // the slots that differ.
    val moduleReplacements = slotGroup.slotIndices.mapNotNull { slotIndex ->
        moduleReplacement(
            fit,
            moduleType,
            moduleState,
            slotGroup.slotType,
            slotIndex,
            chargeType,
            spoolupCycles,
            adaptationCycles,
        )
    }

    // Combines the per-slot replacements into one action. Perform and revert both walk the list in
    // the same order, through the context-aware variants, so the undo/redo context reaches each
    // replacement.
    return object : FitEditingAction {
        context(ctx: FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEditWithContext() {
            moduleReplacements.forEach { moduleReplacement ->
                performEditWithContext(moduleReplacement)
            }
        }

        context(ctx: FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEditWithContext() {
            moduleReplacements.forEach { moduleReplacement ->
                revertEditWithContext(moduleReplacement)
            }
        }
    }
}

/**
 * Removes every occupied slot of the group as one action. ModuleInfo snapshots are taken when the
 * action is built, and revert fits those snapshots back into the same slots. The result is null
 * when every slot is already empty.
 */
fun removeSlotGroupAction(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
): FitEditingAction? {
    val slotType = slotGroup.slotType
    val indicesToRemove = slotGroup.slotIndices.filter { slotIndex ->
        fit.modules.inSlot(slotType, slotIndex) != null
    }

    if (indicesToRemove.isEmpty())
        return null

    // The `!!` relies on indicesToRemove having been filtered to occupied slots of this same fit
    // just above.
    val removedModuleInfos = indicesToRemove.map { slotIndex ->
        ModuleInfo(slotIndex, fit.modules.inSlot(slotType, slotIndex)!!)
    }

    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            removedModuleInfos.forEach { m ->
                m.removeFrom(this, fit)
            }
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            removedModuleInfos.forEach { m ->
                m.fitTo(this, fit)
            }
        }
    }
}

/**
 * Returns null for an empty slot. Otherwise it snapshots the module so revert can fit it back
 * exactly as it was.
 */
fun removeModuleAction(
    fit: Fit,
    slotType: ModuleSlotType,
    slotIndex: Int,
): FitEditingAction? {
    val module = fit.modules.inSlot(slotType, slotIndex) ?: return null
    val moduleInfo = ModuleInfo(slotIndex, module)
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            moduleInfo.removeFrom(this, fit)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            moduleInfo.fitTo(this, fit)
        }
    }
}

/**
 * newOrder maps an old index to a new index. reverseMapping maps each new index back to its old
 * one across all slots in the rack, and revert uses it. newOrder must be a permutation of the
 * rack's indices for revert to restore the order. Example with 3 slots and 0→2, 1→0, 2→1: the
 * reverse map is 2→0, 0→1, 1→2.
 */
private fun rearrangeModulesAction(
    fit: Fit,
    slotType: ModuleSlotType,
    newOrder: (Int) -> Int,
): FitEditingAction {
    val reverseMapping = (0 until fit.modules.slotsInRackCount(slotType))
        .associateBy { newOrder(it) }
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            reorderModules(fit, slotType, newOrder)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            reorderModules(fit, slotType, reverseMapping::getValue)
        }
    }
}

/**
 * Moves one module and shifts the modules in between by one place, like dragging in a list. Moving
 * from 1 to 3 maps 1→3, 2→1, 3→2 and leaves 0 and 4 alone. Moving from 3 to 1 maps 3→1, 1→2, 2→3.
 * The result is null when the target is the current slot.
 */
fun moveSlotAction(
    fit: Fit,
    slotGroup: SingleModuleSlot,
    targetSlot: Int,
): FitEditingAction? {
    val slotType = slotGroup.slotType
    val currentSlot = slotGroup.slotIndex
    if (targetSlot == currentSlot)
        return null

    val rearrangeModulesAction = rearrangeModulesAction(fit, slotType) { index ->
        when {
            index == currentSlot ->
                targetSlot
            // The moved slot is matched first, so this range check only shifts the other slots in
            // between.
            min(currentSlot, targetSlot) <= index && index <= max(currentSlot, targetSlot) ->
                if (targetSlot > currentSlot) index - 1 else index + 1
            else ->
                index
        }
    }

    return object : FitEditingAction {
        context(ctx: FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEditWithContext() {
            performEditWithContext(rearrangeModulesAction)
            // Selection follows the moved module to targetSlot, and revert selects the original
            // slot again. Both steps are skipped when there is no selection model.
            ctx.selectionModel?.selectModuleSlot(slotType, targetSlot)
        }

        context(ctx: FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEditWithContext() {
            revertEditWithContext(rearrangeModulesAction)
            ctx.selectionModel?.selectModuleSlot(slotType, currentSlot)
        }
    }
}

/**
 * Rejects OVERLOADED for types that cannot overload and ACTIVE for types that cannot be activated.
 * Only the representative module is checked, including whether it is already in newState. Its
 * state is then recorded as the previous state for every slot in the group.
 */
fun setModuleStateAction(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
    newState: Module.State,
): FitEditingAction? {
    val repModule = slotGroup.requireRepModule()
    if (newState == Module.State.OVERLOADED && !repModule.type.isOverloadable)
        return null
    if (newState == Module.State.ACTIVE && !repModule.type.isActivable)
        return null

    val prevState = repModule.state
    if (newState == prevState)
        return null

    return ModuleStateChange(fit, slotGroup.slotType, slotGroup.slotIndices, prevState, newState)
}

fun toggleModulePrimaryStateAction(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
): FitEditingAction {
    val repModule = slotGroup.requireRepModule()
    val prevState = repModule.state
    // Activable modules alternate between ACTIVE and ONLINE. Other modules alternate between
    // ONLINE and OFFLINE. Any other starting state moves to the first of the pair, so OVERLOADED
    // or OFFLINE on an activable module becomes ACTIVE.
    val newState = when {
        repModule.type.isActivable ->
            if (prevState != Module.State.ACTIVE)
                Module.State.ACTIVE
            else
                Module.State.ONLINE

        else ->
            if (prevState != Module.State.ONLINE)
                Module.State.ONLINE
            else
                Module.State.OFFLINE
    }
    return ModuleStateChange(fit, slotGroup.slotType, slotGroup.slotIndices, prevState, newState)
}

fun toggleModuleOnlineStateAction(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
): FitEditingAction {
    val repModule = slotGroup.requireRepModule()
    val prevState = repModule.state
    // Any state other than OFFLINE turns the module off. From OFFLINE it goes to ACTIVE when
    // activable, otherwise to ONLINE.
    val newState = when {
        prevState != Module.State.OFFLINE ->
            Module.State.OFFLINE
        repModule.type.isActivable ->
            Module.State.ACTIVE
        else ->
            Module.State.ONLINE
    }
    return ModuleStateChange(fit, slotGroup.slotType, slotGroup.slotIndices, prevState, newState)
}

fun toggleModuleOverloadStateAction(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
): FitEditingAction? {
    val repModule = slotGroup.requireRepModule()
    if (!repModule.type.isOverloadable)
        return null

    val prevState = repModule.state
    // Non-overloadable types get null above. From any state other than OVERLOADED, including
    // OFFLINE, the module goes to OVERLOADED, and from OVERLOADED it returns to ACTIVE.
    val newState = if (prevState != Module.State.OVERLOADED)
        Module.State.OVERLOADED
    else
        Module.State.ACTIVE
    return ModuleStateChange(fit, slotGroup.slotType, slotGroup.slotIndices, prevState, newState)
}

/**
 * Returns null for modules with no spoolup cycles. Perform and revert look up whichever module
 * occupies the captured slot when they run, not the Module passed in, and do nothing if that slot
 * is empty then.
 */
fun setSpoolupCyclesAction(
    module: Module,
    spoolupCycles: SpoolupCycles,
): FitEditingAction? {
    val prevSpoolupCycles = module.spoolupCycles ?: return null
    val fit = module.fit
    val slotType = module.type.slotType
    val slotIndex = module.indexInRack()
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            fit.modules.inSlot(slotType, slotIndex)?.setSpoolupCycles(this, spoolupCycles)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            fit.modules.inSlot(slotType, slotIndex)?.setSpoolupCycles(this, prevSpoolupCycles)
        }
    }
}

/**
 * Works like setSpoolupCyclesAction: it returns null without adaptation cycles and finds the
 * module again by rack and index when it runs.
 */
fun setAdaptationCyclesAction(
    module: Module,
    adaptationCycles: AdaptationCycles,
): FitEditingAction? {
    val prevAdaptationCycles = module.adaptationCycles ?: return null
    val fit = module.fit
    val slotType = module.type.slotType
    val slotIndex = module.indexInRack()
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            fit.modules.inSlot(slotType, slotIndex)?.setAdaptationCycles(this, adaptationCycles)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            fit.modules.inSlot(slotType, slotIndex)?.setAdaptationCycles(this, prevAdaptationCycles)
        }
    }
}

private fun Int.withUnits(
    unitName: String,
    usePlural: Boolean = true,
): String {
    // Adds "s" unless usePlural is false or the count is 1. For example, 0 gives "0 turrets" and 1
    // gives "1 turret".
    return "$this $unitName" + (if (usePlural && this != 1) "s" else "")
}

/**
 * Produces, for example, "5 High Slots". High racks add remaining turret and launcher hardpoints,
 * and rig racks add remaining calibration, both in the smaller extra-info style and in the error
 * color when overused.
 */
@Composable
fun rackTitle(
    fit: Fit,
    rackType: ModuleSlotType,
): AnnotatedString = buildAnnotatedString {
    // Returns the text describing the use of the resource, and whether the usage is valid
    fun resourceUseText(
        resource: Fit.Resource<Int>,
        unitName: String,
        usePlural: Boolean = true,
    ): Pair<String?, Boolean> {
        val totalCount = resource.total
        val usedCount = resource.used
        val remainingText = "${totalCount - usedCount}/" + totalCount.withUnits(unitName, usePlural)
        // Overuse is checked first, so total 3 with 4 used gives "-1/3 turrets" marked invalid. A
        // total of 0 (and no overuse) hides the text. Nothing used shows just the total, such as
        // "3 turrets". Otherwise the remaining amount is shown over the total, such as "2/3
        // turrets".
        return when {
            usedCount > totalCount ->
                remainingText to false
            totalCount == 0 ->
                null to true
            usedCount == 0 ->
                totalCount.withUnits(unitName, usePlural) to true
            else ->
                remainingText to true
        }
    }

    append(
        fit.fitting.slots[rackType].withUnits(rackType.slotName + " Slot")
    )

    val errorColor = IxlavikTheme.colors.base().errorContent

    if (rackType == ModuleSlotType.HIGH) {
        val (turretsText, turretsUsageValid) = resourceUseText(fit.fitting.turretHardpoints, "turret")
        val (launchersText, launchersUsageValid) = resourceUseText(fit.fitting.launcherHardpoints, "launcher")
        // The hardpoint section appears only if at least one of the two texts exists, and two
        // spaces separate the texts.
        if (turretsText != null || launchersText != null) {
            withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo.toSpanStyle()) {
                append("  ")
                if (turretsText != null)
                    append(turretsText.withValidUsageStyle(turretsUsageValid, errorColor))
                if (turretsText != null && launchersText != null)
                    append("  ")
                if (launchersText != null)
                    append(launchersText.withValidUsageStyle(launchersUsageValid, errorColor))
            }
        }
    }

    if (rackType == ModuleSlotType.RIG) {
        // Calibration goes through the resourceUseText form that takes a formatter, with
        // asCalibration producing the text. Unlike the hardpoints, it is appended for every rig
        // rack.
        val (calibrationText, usageValid) = fit.fitting.calibration.resourceUseText { value, withUnits ->
            value.asCalibration(withUnits)
        }
        withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo.toSpanStyle()) {
            append("  ")
            append(calibrationText.withValidUsageStyle(usageValid, errorColor))
        }
    }
}

/**
 * Returns the first failing reason in a fixed order: ship compatibility, group limit, type limit,
 * turret hardpoints, launcher hardpoints. Null means the type can go into slotIndex.
 */
private fun Fit.cannotFitReason(
    moduleType: ModuleType,
    slotIndex: Int,
): String? {
    if (!ship.canFit(moduleType))
        return "Incompatible for ship"

    val fittedModules = modules.all

    fun limitReason(
        limit: Int?,
        countsTowardsLimit: (ModuleType) -> Boolean,
        reason: String,
    ): String? {
        // A null limit means the constraint does not apply, as does a type that does not count
        // toward it.
        if (limit == null || !countsTowardsLimit(moduleType))
            return null

        val replacedModule = modules.inSlot(moduleType.slotType, slotIndex)
        val currentCount = fittedModules.count { module ->
            countsTowardsLimit(module.type)
        }
        // The module in the target slot would be replaced, so it no longer counts. With 2 turret
        // hardpoints and 2 turrets fitted, replacing a turret gives 1, which is allowed. Replacing
        // a non-turret leaves 2 and gives "Max. turrets reached".
        val usagePostReplacement: Int = currentCount - (if (
            replacedModule != null && countsTowardsLimit(replacedModule.type)
        ) 1 else 0)
        return reason.takeIf { usagePostReplacement >= limit }
    }

    limitReason(moduleType.maxGroupFitted, { it.groupId == moduleType.groupId }, "Group max. reached")?.let {
        return it
    }

    limitReason(moduleType.maxTypeFitted, { it.itemId == moduleType.itemId }, "Type max. reached")?.let {
        return it
    }

    limitReason(ship.turretHardpoints.value, { it.isTurret }, "Max. turrets reached")?.let {
        return it
    }

    limitReason(ship.launcherHardpoints.value, { it.isLauncher }, "Max. launchers reached")?.let {
        return it
    }

    return null
}

/**
 * Wires every slot callback to an action builder and the undo/redo queue. Mutating callbacks do
 * nothing once `stale` is set. rememberUpdatedState lets the can-move lambda read the latest
 * canMoveSlots without rebuilding the actions.
 */
@Composable
fun rememberModuleSlotActions(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
    canMoveSlots: Boolean,
    rackSlotGroupingActions: RackSlotGroupingActions?,
    undoRedoQueue: FitEditorUndoRedoQueue = LocalFitEditorUndoRedoQueue.current,
    triggerCarouselAnimationAction: UndoRedoAction<in FitEditorUndoRedoContext>? = null,
): ModuleSlotActions {
    val moduleSlotGroupsState = LocalModuleSlotGroupsState.current
    val currentCanMoveSlots by rememberUpdatedState(canMoveSlots)
    return rememberSlotActions(
        fit,
        slotGroup,
        rackSlotGroupingActions,
        undoRedoQueue,
        moduleSlotGroupsState,
    ) {
        val slotType = slotGroup.slotType

        // Shadows the top-level function and bundles three things into one undo step: removing the
        // modules, disbanding a multi-slot group, and marking the actions stale.
        fun removeSlotGroupAction(slotGroup: ModuleSlotGroup): UndoRedoAction<FitEditorUndoRedoContext>? =
            removeSlotGroupAction(fit, slotGroup)?.undoRedoTogether(
                if (slotGroup is MultiModuleSlot)
                    rackSlotGroupingActions?.disbandGroupAction(slotGroup)
                else
                    null,
                markStaleAction(),
            )

        // Finds an empty slot for growing the group and checks the fit limits against it. A
        // multi-slot group copies its representative module and adds the slot to the group. A
        // single slot fits the same type, state and charge into the new slot as a separate single
        // slot. The can-add predicate calls this as well, which builds the action without
        // performing it.
        fun addOneAction(): UndoRedoAction<FitEditorUndoRedoContext>? {
            if (stale)
                return null

            val module = slotGroup.repModule ?: return null
            val moduleType = module.type
            val firstNewSlotIndex = findEmptySlotForAddingToGroup(
                fit,
                slotType,
                slotGroup.slotIndices.first(),
            ) ?: return null

            // The new slot is empty, so no replaced module offsets the limit counts.
            if (fit.cannotFitReason(moduleType, firstNewSlotIndex) != null)
                return null // Can't add module

            return when (slotGroup) {
                is MultiModuleSlot ->
                    fitModuleAction(
                        fit,
                        slotGroup.requireRepModule(),
                        firstNewSlotIndex,
                    )?.undoRedoTogether(
                        rackSlotGroupingActions?.addSlotAction(slotGroup, firstNewSlotIndex)
                    )
                is SingleModuleSlot ->
                    // Fit the same module, with the same state, into the empty slot
                    fitModulesToSlotGroupAction(
                        fit,
                        moduleType,
                        NewModuleState.Specified(module.state),
                        SingleModuleSlot(fit, slotType, firstNewSlotIndex),
                        module.loadedCharge?.type,
                    )
            }
        }

        fun removeOneAction(): UndoRedoAction<FitEditorUndoRedoContext>? {
            if (stale)
                return null
            // A multi-slot group is never shrunk below one slot.
            if (slotGroup is MultiModuleSlot && slotGroup.slotCount <= 1)
                return null

            return when (slotGroup) {
                is MultiModuleSlot -> {
                    // The group chooses which slot to clear, and the same undo step removes that
                    // slot from the group.
                    val slotToClear = slotGroup.slotToClearWhenRemovingFromGroup()
                    removeModuleAction(
                        fit,
                        slotType,
                        slotToClear,
                    )?.undoRedoTogether(
                        rackSlotGroupingActions?.removeSlotAction(slotGroup, slotToClear)
                    )
                }
                is SingleModuleSlot ->
                    slotToClearWhenRemovingSameItem(fit, slotType, slotGroup.slotIndex)?.let { slotToClear ->
                        removeModuleAction(fit, slotType, slotToClear)
                    }
            }
        }

        // The arguments are positional, so their order must match the ModuleSlotActions
        // constructor.
        ModuleSlotActions(
            { moduleType ->
                fit.cannotFitReason(moduleType, slotGroup.slotIndices.first())
            },
            { moduleType, preserveState, triggerCarouselAnimation ->
                if (!stale) {
                    // The slot group the module will actually be fitted into
                    val updatedSlotGroup = updatedSlotGroupWhenFittingModule(
                        fit,
                        moduleType,
                        slotGroup,
                        moduleSlotGroupsState.groupWeapons,
                    )

                    // Fitting, marking stale and the optional animation trigger undo together as
                    // one step. The stale mark is appended even when the fit action is null.
                    undoRedoQueue.performAndAppendComposite {
                        val newModuleState = if (preserveState)
                            NewModuleState.PreserveReplaced
                        else
                            NewModuleState.Specified(with(IxlavikContext.eveData) { defaultState(moduleType) })
                        fitModulesToSlotGroupAction(fit, moduleType, newModuleState, updatedSlotGroup)?.let { action ->
                            performAndAppend(action)
                        }
                        performAndAppend(markStaleAction())
                        if (triggerCarouselAnimation && (triggerCarouselAnimationAction != null))
                            performAndAppend(triggerCarouselAnimationAction)
                    }
                }
            },
            { moduleType ->
                fitModulesToSlotGroupAction(
                    fit,
                    moduleType,
                    NewModuleState.PreserveReplaced,
                    slotGroup,
                )
            },
            { currentCanMoveSlots },
            { targetSlotIndex ->
                if (!stale && (slotGroup is SingleModuleSlot)) {
                    moveSlotAction(fit, slotGroup, targetSlotIndex)?.also { action ->
                        undoRedoQueue.performAndAppend(action, false)
                    }
                }
            },
            { indexOffset ->
                if (slotGroup !is SingleModuleSlot)
                    false
                else {
                    val targetIndex = slotGroup.slotIndex + indexOffset
                    // The target must stay within the rack's relevant slot count. For example,
                    // slot 0 with offset -1 gives -1, which is rejected.
                    targetIndex >= 0 && targetIndex < fit.modules.relevantSlotCount(slotType)
                }
            },
            { indexOffset ->
                if (!stale && (slotGroup is SingleModuleSlot)) {
                    val currentSlot = slotGroup.slotIndex
                    moveSlotAction(fit, slotGroup, currentSlot + indexOffset)?.also { action ->
                        undoRedoQueue.performAndAppend(action, false)
                    }
                }
            },
            {
                if (!stale) {
                    removeSlotGroupAction(slotGroup)?.also { action ->
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
            { newState ->
                if (!stale) {
                    setModuleStateAction(fit, slotGroup, newState)?.also { action ->
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
            {
                if (!stale)
                    undoRedoQueue.performAndAppend(toggleModulePrimaryStateAction(fit, slotGroup))
            },
            {
                if (!stale)
                    undoRedoQueue.performAndAppend(toggleModuleOnlineStateAction(fit, slotGroup))
            },
            {
                if (!stale) {
                    toggleModuleOverloadStateAction(fit, slotGroup)?.also { action ->
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
            { addOneAction() != null },
            {
                addOneAction()?.also { action ->
                    undoRedoQueue.performAndAppend(action)
                }
            },
            { removeOneAction() != null },
            {
                removeOneAction()?.also { action ->
                    undoRedoQueue.performAndAppend(action)
                }
            },
            { module, spoolupCycles ->
                if (!stale) {
                    setSpoolupCyclesAction(module, spoolupCycles)?.also { action ->
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
            { module, adaptationCycles ->
                if (!stale) {
                    setAdaptationCyclesAction(module, adaptationCycles)?.also { action ->
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
        )
    }
}

/**
 * Levels are ordered from no shortening to the most. SuggestedModuleText uses the list index as
 * the style index, and getOrNull returns null once the index passes the last level.
 */
val ModuleNameShortenings: List<ModuleShorteningType> = listOf(
    ModuleShorteningType.none,
    ModuleShorteningType(true),
    ModuleShorteningType(true, true),
    ModuleShorteningType(true, true, true),
)

/**
 * Adds a count prefix only when count is given, producing for example "3x Name".
 */
fun moduleSlotText(
    moduleType: ModuleType,
    count: Int?,
    shorteningLevel: ModuleShorteningType = ModuleShorteningType.none,
): String {
    val short = shortName(moduleType, shorteningLevel)
    return if (count == null)
        short
    else
        "${count}x $short"
}

fun emptyModuleSlotText(slotType: ModuleSlotType): String =
    "Empty ${slotType.lowercaseName} slot"

/**
 * Empty groups show the slot type's empty text. slotCountOrNull decides whether a count prefix
 * appears.
 */
fun ModuleSlotGroup.displayText(): String =
    repModule?.let { moduleSlotText(it.type, slotCountOrNull) } ?: emptyModuleSlotText(slotType)

/**
 * Computes the preview data for fitting moduleType into suggestedSlotGroup. Every slot of both the
 * current and the suggested group is cleared on a temporary fit copy, the suggested modules are
 * fitted there, and the module in the first suggested slot is then read for effects, range and
 * power, CPU and calibration needs. The real fit is not edited.
 */
suspend fun TempFittingScopeProvider.computeSuggestedModuleInfo(
    slotGroup: ModuleSlotGroup,
    moduleType: ModuleType,
    suggestedSlotGroup: ModuleSlotGroup,
): SuggestedItemInfo? {
    val eveData = IxlavikContext.eveData
    val fit = slotGroup.fit
    val replacedModule = slotGroup.repModule
    val moduleState = with(eveData) { defaultState(moduleType) }
    // Determine the charge on a background thread
    val chargeType = withContext(Dispatchers.Default) {
        with(eveData) {
            preloadedChargeWhenReplacingModule(
                fit,
                moduleType,
                replacedModule,
            )
        }
    }
    val suggestedModuleInfos = suggestedSlotGroup.slotIndices.map { slotIndex ->
        ModuleInfo(
            slotIndex,
            moduleType,
            chargeType,
            moduleState,
            replacedModuleSpoolupCycles(replacedModule, moduleType),
            replacedModuleAdaptationCycles(replacedModule, moduleType),
        )
    }

    val slotType = slotGroup.slotType
    // distinct stops an index shared by both groups from being visited twice, and the occupancy
    // check skips slots that are already empty.
    val replacedSlotIndices = (slotGroup.slotIndices + suggestedSlotGroup.slotIndices).distinct()
    return withEditedFitCopy(
        { tempFit ->
            for (index in replacedSlotIndices) {
                if (tempFit.modules.inSlot(slotType, index) != null) {
                    removeModule(tempFit, slotType, index)
                }
            }
            suggestedModuleInfos.forEach { moduleInfo ->
                moduleInfo.fitTo(this, tempFit)
            }
        },
        { tempFit ->
            val module = tempFit.modules.inSlot(slotType, suggestedSlotGroup.firstSlotIndex)
                ?: return@withEditedFitCopy null

            SuggestedItemInfo(
                suggestedModuleEffectOverride(module)
                    ?: suggestedItemText(displayedModuleEffects(module, suggestedSlotGroup.slotCountOrNull)),
                suggestedItemText(displayedModuleRange(module)),
                ModuleResourceNeeds(
                    module.powerNeed?.value,
                    module.cpuNeed?.value,
                    module.calibrationNeed?.value,
                ),
            )
        },
    )
}

@Composable
fun SuggestedModuleText(
    fit: Fit,
    moduleType: ModuleType,
    suggestedSlotGroup: ModuleSlotGroup,
    modifier: Modifier = Modifier,
) {
    // The name is drawn in the invalid color when the character lacks the required skills.
    val meetsSkillRequirements = fit.character.skillSet
        .fulfillsAllRequirements(moduleType)
    val count = suggestedSlotGroup.slotCountOrNull

    FittingSingleLineText(
        { styleIndex ->
            ModuleNameShortenings.getOrNull(styleIndex)?.let { shorteningStyle ->
                moduleSlotText(
                    moduleType,
                    count,
                    shorteningLevel = shorteningStyle,
                )
            }
        },
        modifier,
        IxlavikTheme.colors.invalidContent(meetsSkillRequirements),
    )
}
