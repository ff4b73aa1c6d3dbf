/*
 * Builds undoable fit-editing actions for implants, plus the Compose code that exposes them for
 * one slot. Replacing and removing an implant both create an ImplantReplacement from an old and a
 * new ImplantInfo, and either one may be null. Toggling the enabled state is a separate action
 * that looks the implant up by slot each time it runs. rememberImplantSlotActions wraps these
 * actions in callbacks that check the slot context is not stale and then push the action onto the
 * undo/redo queue. The remaining composables draw an implant-set icon and the text for
 * suggestions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.Text

import eve.data.ImplantSet
import eve.data.types.ImplantType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.effects.displayedImplantEffects
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.groupUndoRedoActions
import ixlavik.utils.undoRedoTogether

/**
 * Returns null when the slot already holds this type, so no empty undo step is recorded. The new
 * implant starts enabled unless preserveEnabledState is set and the current implant is disabled,
 * in which case it stays disabled.
 */
fun replaceImplantAction(fit: Fit, newImplantType: ImplantType, preserveEnabledState: Boolean): FitEditingAction? {
    val slotIndex = newImplantType.slotIndex

    val currentImplant = fit.implants.inSlot(slotIndex)
    if (currentImplant?.type == newImplantType) return null

    val oldImplantInfo = currentImplant?.let { ImplantInfo(it.type, it.enabled) }
    val newImplantInfo = ImplantInfo(newImplantType, if (preserveEnabledState) currentImplant?.enabled ?: true else true)

    return ImplantReplacement(fit, oldImplantInfo, newImplantInfo)
}

suspend fun TempFittingScopeProvider.computeSuggestedImplantInfo(implantType: ImplantType): SuggestedItemInfo? {
    return withEditedFitCopy(
        { tempFit ->
            performEdit(replaceImplantAction(tempFit, implantType, false))

            // Also set the new implant to be enabled
            val implant = tempFit.implants.inSlot(implantType.slotIndex)
            // Needed when the slot already held this type: replaceImplantAction then returned
            // null, and that existing implant may be disabled.
            if (implant != null) {
                setEnabled(implant, true)
            }
        },
        { tempFit ->
            tempFit.implants.inSlot(implantType.slotIndex)?.let {
                SuggestedItemInfo(suggestedItemText(displayedImplantEffects(it)))
            }
        }
    )
}

/**
 * Returns null for an empty slot. Otherwise it keeps the removed type and enabled state, so undo
 * can restore both.
 */
internal fun removeImplantAction(fit: Fit, slotIndex: Int): FitEditingAction? {
    val removedImplant = fit.implants.inSlot(slotIndex) ?: return null

    return ImplantReplacement(
        fit,
        ImplantInfo(removedImplant.type, removedImplant.enabled),
        null
    )
}

fun addImplantSetAction(fit: Fit, implantSet: ImplantSet): UndoRedoAction<FitEditorUndoRedoContext>? {
    // Types whose slot already holds the same implant give null and are dropped. The remaining
    // replacements are grouped into a single undo step, or the result is null when every slot
    // already matches.
    val replaceActions = implantSet.implantTypes.mapNotNull {
        replaceImplantAction(fit, it, false)
    }
    if (replaceActions.isEmpty()) return null
    return replaceActions.groupUndoRedoActions()
}

fun setImplantEnabledStateAction(fit: Fit, slotIndex: Int, newState: Boolean): FitEditingAction? {
    val implant = fit.implants.inSlot(slotIndex) ?: return null
    if (implant.enabled == newState) return null

    // The implant is looked up again by slot in both methods instead of being captured here,
    // because later edits may change which object sits in the slot. The revert writes !newState,
    // which equals the original state because the check above ensured the two differ.
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            setEnabled(fit.implants.inSlot(slotIndex)!!, newState)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            setEnabled(fit.implants.inSlot(slotIndex)!!, !newState)
        }
    }
}

/**
 * The slot must hold an implant. The second !! always holds, since flipping the current state
 * always produces a change.
 */
fun toggleImplantEnabledStateAction(fit: Fit, slotIndex: Int): FitEditingAction {
    val implant = fit.implants.inSlot(slotIndex)!!
    return setImplantEnabledStateAction(fit, slotIndex, !implant.enabled)!!
}

fun ImplantType.slotName(): String = "Slot $slot"

@Composable
fun rememberImplantSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue = LocalFitEditorUndoRedoQueue.current,
    triggerCarouselAnimationAction: UndoRedoAction<FitEditorUndoRedoContext>? = null,
): ImplantSlotActions {
    // Every callback does nothing once ctx is stale. Removal is bundled with
    // ctx.markStaleAction(), so that action runs and is undone together with the removal.
    return rememberSlotActions(fit, slotIndex, undoRedoQueue) { ctx ->
        ImplantSlotActions(
            selectImplant = { implantType, preserveEnabledState, triggerCarouselAnimation ->
                if (!ctx.stale) {
                    // The carousel animation action is attached only when triggerCarouselAnimation
                    // is true; takeIf gives null otherwise.
                    val action = replaceImplantAction(fit, implantType, preserveEnabledState)
                    if (action != null) {
                        undoRedoQueue.performAndAppend(
                            action.undoRedoTogether(triggerCarouselAnimationAction.takeIf { triggerCarouselAnimation })
                        )
                    }
                }
            },
            removeImplant = {
                if (!ctx.stale) {
                    removeImplantAction(fit, slotIndex)?.let {
                        undoRedoQueue.performAndAppend(
                            it.undoRedoTogether(
                                ctx.markStaleAction()
                            )
                        )
                    }
                }
            },
            setEnabled = {
                if (!ctx.stale) {
                    undoRedoQueue.performAndAppendIfNotNull(setImplantEnabledStateAction(fit, slotIndex, it))
                }
            },
            toggleEnabled = {
                if (!ctx.stale) {
                    undoRedoQueue.performAndAppend(toggleImplantEnabledStateAction(fit, slotIndex))
                }
            }
        )
    }
}

@Composable
fun ImplantSetIcon(modifier: Modifier) {
    with(IxlavikContext.eveData.marketGroups) {
        // Two market-group icons are drawn in one box, shifted by (1, 2) dp and (-1, -2) dp, so
        // they appear stacked.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            Icons.MarketGroup(
                attributeEnhancers,
                Modifier
                    .fillMaxSize()
                    .offset(1.dp, 2.dp)
            )
            Icons.MarketGroup(
                skillHardwiring,
                Modifier
                    .fillMaxSize()
                    .offset((-1).dp, (-2).dp)
            )

        }
    }
}

@Composable
fun SuggestedImplantText(
    implantType: ImplantType,
    modifier: Modifier = Modifier,
) {
    // Shows the implant type's short name.
    Text(
        implantType.shortName(),
        modifier
    )
}

@Composable
fun SuggestedImplantSetText(
    implantSet: ImplantSet,
    modifier: Modifier,
) {
    Text(implantSet.displayName, modifier)
}
