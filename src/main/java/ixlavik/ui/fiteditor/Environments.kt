/*
 * Builds the fit editor's environments section: a title row, one row per environment in the fit,
 * and a trailing empty row for adding one. Every change is wrapped as a FitEditingAction and
 * passed to the undo/redo queue, so it can be reverted. An environment is replaced or removed
 * through EnvironmentReplacement, and enabling is flipped through an anonymous toggle action. To
 * preview a suggestion, the selector applies the same add or replace action to a temporary copy of
 * the fit and reads that copy's effects. Slot actions do nothing once marked stale, and clearing a
 * slot marks them stale as part of the same undo step.
 *
 * Renders the placeholder grid row shown for an unfilled environment slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.MouseButton
import compose.input.onMousePress
import compose.utils.SingleLineText
import eve.data.types.EnvironmentType
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Environment
import ixlavik.tournaments.hasEnvironments
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effects.displayedEnvironmentEffects
import ixlavik.ui.fiteditor.effects.rememberDisplayedEnvironmentEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.undoRedoTogether

@Composable
private fun GridScope.GridRowScope.EmptyEnvironmentSlot() {
    EmptyRowContent(text = "Empty environment slot")
}

/**
 * Appends at index fit.environments.size, just past the last slot, so with two environments the
 * new one lands in slot 2. A null old value means an insertion, and the new environment always
 * starts enabled.
 */
fun addEnvironmentAction(
    fit: Fit,
    environmentType: EnvironmentType,
): FitEditingAction =
    EnvironmentReplacement(
        fit,
        null,
        EnvironmentInfo(
            fit.environments.size,
            environmentType,
            true,
        )
    )

/**
 * Returns null when the slot already holds this type, so callers that use ?.let record no undo
 * entry. When preserveEnabledState is false, the replacement is always enabled.
 */
internal fun replaceEnvironmentAction(
    fit: Fit,
    slotIndex: Int,
    environmentType: EnvironmentType,
    preserveEnabledState: Boolean,
): FitEditingAction? {
    // slotIndex must be a valid index into fit.environments.
    val current = fit.environments[slotIndex]
    if (current.type == environmentType) return null
    return EnvironmentReplacement(
        fit,
        EnvironmentInfo(slotIndex, current.type, current.enabled),
        EnvironmentInfo(
            slotIndex,
            environmentType,
            if (preserveEnabledState) current.enabled else true,
        )
    )
}

/**
 * The first lambda edits a copy of the fit and the second reads the result, giving the preview
 * text for adding (null slot) or replacing (given slot) with this type.
 */
private suspend fun TempFittingScopeProvider.computeSuggestedEnvironmentInfo(
    environmentType: EnvironmentType,
    replacedSlotIndex: Int?,
): SuggestedItemInfo? =
    withEditedFitCopy(
        { tempFit ->
            if (replacedSlotIndex != null && replacedSlotIndex !in tempFit.environments.indices) return@withEditedFitCopy
            val action =
                if (replacedSlotIndex == null) addEnvironmentAction(tempFit, environmentType)
                else replaceEnvironmentAction(tempFit, replacedSlotIndex, environmentType, false)
            performEdit(action)
            // If the type equals the current one, no replacement happens and the existing
            // environment may be disabled. Enabling it here keeps its effects in the preview.
            suggestedEnvironment(tempFit, replacedSlotIndex)?.let { setEnabled(it, true) }
        },
        { tempFit ->
            suggestedEnvironment(tempFit, replacedSlotIndex)?.let {
                SuggestedItemInfo(suggestedItemText(displayedEnvironmentEffects(it)))
            }
        },
    )

/**
 * A null slot means the add case, where the new environment was appended and is therefore at
 * lastIndex. For an empty list, lastIndex is -1 and the result is null.
 */
private fun suggestedEnvironment(
    fit: Fit,
    replacedSlotIndex: Int?,
): Environment? = fit.environments.getOrNull(replacedSlotIndex ?: fit.environments.lastIndex)

internal fun removeEnvironmentAction(
    fit: Fit,
    slotIndex: Int,
): FitEditingAction =
    fit.environments[slotIndex].let {
        // A null new value means deletion, and the recorded type and enabled state let undo
        // restore the environment exactly.
        EnvironmentReplacement(fit, EnvironmentInfo(slotIndex, it.type, it.enabled), null)
    }

internal fun toggleEnabledStateAction(
    fit: Fit,
    slotIndex: Int,
): FitEditingAction {
    // The target state is fixed when the action is created, so redo and revert set explicit values
    // instead of toggling again. For example, enabled true gives newState false, and revert sets
    // true.
    val newState = !fit.environments[slotIndex].enabled
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            // The environment is looked up by slot on each call, so the slot must still hold the
            // same environment when the action is replayed.
            setEnabled(fit.environments[slotIndex], newState)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            setEnabled(fit.environments[slotIndex], !newState)
        }
    }
}

// ── Slot content ───────────────────────────────────────────────────────────────

/**
 * Slot cells: enabled toggle, icon, environment carousel, effects, price.
 */
@Composable
private fun GridScope.GridRowScope.EnvironmentSlotContent(
    environment: Environment,
    carousel: Carousel<EnvironmentType>,
    toggleEnabled: () -> Unit,
) {
    cell(0) {
        Icons.ItemEnabledState(
            environment.enabled,
            Modifier
                .onMousePress(consume = true) { toggleEnabled() }
                .onMousePress(button = MouseButton.Middle, consume = true) { toggleEnabled() }
        )
    }
    cell(1) {
        TypeIconCellContent(environment)
    }
    cell(2, 4) {
        CarouselSlotContent(
            carousel = carousel,
            item = environment.type,
            modifier = Modifier.fillMaxWidth(),
            textOption = singleTextOption(),
        )
    }
    // Column 6 holds the effects and matches fitEditorColumnWidth(6) used in the selector row.
    cell(6) {
        ItemEffectsCell(rememberDisplayedEnvironmentEffects(environment))
    }
    // Environments have no price, so the price column stays empty.
    EmptyPriceCell()
}

/**
 * Returns the auto-suggest for environment types; when editing an existing environment, an empty query suggests
 * the carousel's items.
 */
@Composable
private fun EnvironmentType?.rememberAutoSuggest(
    carousel: Carousel<EnvironmentType>?,
): suspend (String) -> List<EnvironmentType> {
    val globalSuggest = IxlavikContext.autoSuggest.environmentTypes
    if (this == null) return globalSuggest

    // A non-null receiver requires a carousel, and EnvironmentSlotRow always passes one together
    // with a current type.
    carousel!!
    // The wrapped suggester is rebuilt only when the global suggester or the carousel changes.
    return remember(globalSuggest, carousel) {
        globalSuggest.onEmptyQueryReturn { carousel.items }
    }
}

// ── Table views ────────────────────────────────────────────────────────────────

@Composable
private fun GridScope.GridRowScope.EnvironmentSelectorRow(
    currentEnvironment: EnvironmentType?,
    slotIndex: Int?,
    carousel: Carousel<EnvironmentType>?,
    onEnvironmentSelected: (EnvironmentType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val autoSuggest = currentEnvironment.rememberAutoSuggest(carousel)

    val fit = LocalFit.current
    ItemSelectorRow(
        onEnvironmentSelected,
        onEditingCancelled,
        autoSuggest = autoSuggest,
        itemContent = { envType, _, _ ->
            DefaultSuggestedEveItemTypeIcon(envType)
            SingleLineText(
                text = envType.name,
                modifier = Modifier.weight(1f),
            )
            val suggestedEnvironmentInfo = suggestedItemInfo(fit, envType, slotIndex, carousel) {
                computeSuggestedEnvironmentInfo(envType, slotIndex)
            }
            SuggestedItemColumnText(suggestedEnvironmentInfo?.effect, fitEditorColumnWidth(6))
            SuggestedItemEmptyPriceColumn()
        },
        placeholderText = "Environment name",
    )
}

/**
 * Clipboard text is parsed with environmentFromClipboardText, and the resulting type is handed to
 * set.
 */
private fun SlotContextAction.Companion.pasteEnvironment(
    clipboard: Clipboard,
    set: (EnvironmentType) -> Unit,
): SlotContextAction =
    pasteFromClipboard(
        clipboard,
        { environmentFromClipboardText(it) },
        { envType -> set(envType) },
    )

@Composable
private fun GridScope.EnvironmentSlotRow(
    testTag: String,
    environment: Environment,
    actions: EnvironmentSlotActions,
) {
    // Counts recompositions under the row's test tag when a counter is provided.
    LocalCompositionCounters.current?.recomposed(testTag)
    val currentEnvironment = environment.type
    val tournamentRules = IxlavikContext.tournaments.activeRules
    val carousel = rememberEnvironmentCarousel(currentEnvironment, tournamentRules)
    val fit = LocalFit.current
    val windowManager = LocalIxlavikWindowManager.current
    val clipboard = LocalClipboard.current
    // The context menu list is rebuilt only when the fit, environment, actions or clipboard
    // change.
    val rowActions = remember(fit, environment, actions, clipboard) {
        listOf(
            SlotContextAction.showInfo(windowManager, environment),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboard, actions.clear, environment::clipboardText),
            SlotContextAction.copyToClipboard(clipboard, environment::clipboardText),
            SlotContextAction.pasteEnvironment(clipboard) { newEnvType ->
                actions.setEnvironment(newEnvType, false)
            },
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
        )
    }
    // Carousel shortcuts keep the current enabled state and request the carousel animation.
    val keyShortcuts = Modifier.carouselShortcuts(carousel, currentEnvironment) { newEnvType ->
        actions.setEnvironment(newEnvType, true, true)
    }
    // This warning applies only when the active rules disallow environments. The environment's own
    // illegalFittingReason takes precedence over it.
    val tournamentWarning =
        if (tournamentRules.hasEnvironments) null
        else "Active tournament does not allow environments"
    // When editing, the slot index is found with indexOf. A selection keeps the enabled state only
    // if the new type is in the carousel; otherwise the new environment is enabled, as it also is
    // when pasted.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyShortcuts = keyShortcuts,
        contextActions = rowActions,
        illegalFittingReason = environment.illegalFittingReason ?: tournamentWarning,
        editingContent = { onEditingCompleted ->
            EnvironmentSelectorRow(
                currentEnvironment = currentEnvironment,
                slotIndex = fit.environments.indexOf(environment),
                carousel = carousel,
                onEnvironmentSelected = { newEnvType ->
                    val newInCarousel = newEnvType in carousel.items
                    actions.setEnvironment(newEnvType, newInCarousel)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        slotContent = { EnvironmentSlotContent(environment, carousel, actions.toggleEnabled) },
    )
}

@Composable
private fun GridScope.EmptyEnvironmentSlotRow(
    addEnvironment: (EnvironmentType) -> Unit,
) {
    val fit = LocalFit.current
    val clipboard = LocalClipboard.current
    // Pasting into the empty row adds a new environment instead of replacing one.
    val rowActions = remember(fit, clipboard, addEnvironment) {
        listOf(SlotContextAction.pasteEnvironment(clipboard, addEnvironment))
    }
    SlotRow(
        modifier = Modifier.testTag("environment-row-empty"),
        contextActions = rowActions,
        editingContent = { onEditingCompleted ->
            EnvironmentSelectorRow(
                currentEnvironment = null,
                slotIndex = null,
                carousel = null,
                onEnvironmentSelected = { newEnvType ->
                    addEnvironment(newEnvType)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        slotContent = { EmptyEnvironmentSlot() },
    )
}

@Composable
private fun rememberEnvironmentSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
): EnvironmentSlotActions {
    // Each action checks stale first, so a callback held by a row whose slot was removed does
    // nothing.
    return rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        EnvironmentSlotActions({ newEnvType, preserveEnabledState, triggerCarouselAnimation ->
            if (!stale) {
                replaceEnvironmentAction(
                    fit,
                    slotIndex,
                    newEnvType,
                    preserveEnabledState
                )?.let {
                    // Nothing is queued when the type is unchanged, because
                    // replaceEnvironmentAction returns null.
                    undoRedoQueue.performAndAppend(
                        it.withDesktopCarouselAnimation(triggerCarouselAnimation)
                    )
                }
            }
        }, clear = {
            if (!stale) {
                // The removal and the stale marking are joined with undoRedoTogether, so undo
                // restores the environment and reverts the stale mark in one step.
                undoRedoQueue.performAndAppend(
                    removeEnvironmentAction(fit, slotIndex).undoRedoTogether(markStaleAction())
                )
            }
        }, toggleEnabled = {
            if (!stale) {
                undoRedoQueue.performAndAppend(toggleEnabledStateAction(fit, slotIndex))
            }
        })
    }
}

@Composable
fun GridScope.EnvironmentEffectsSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // The section is hidden only when the rules disallow environments and the fit has none.
    // Existing environments stay visible, with a warning.
    if (!tournamentRules.hasEnvironments && fit.environments.isEmpty())
        return 0

    var rowIndex = firstRowIndex

    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Environmental Effects"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Actions are remembered per slot index, so they address fit.environments by position.
    fit.environments.forEachIndexed { slotIndex, environment ->
        inRow(rowIndex++) {
            EnvironmentSlotRow(
                testTag = TestTags.FitEditor.environmentRow(slotIndex),
                environment = environment,
                actions = rememberEnvironmentSlotActions(fit, slotIndex, undoRedoQueue),
            )
        }
    }

    // The empty row is always added, so new environments can still be entered.
    inRow(rowIndex++) {
        EmptyEnvironmentSlotRow(
            addEnvironment = remember(fit, undoRedoQueue) {
                { env ->
                    undoRedoQueue.performAndAppend(addEnvironmentAction(fit, env))
                }
            },
        )
    }

    // Returns the number of rows used. For example, two environments give a title, two rows and
    // the empty row, which is 4.
    return rowIndex - firstRowIndex
}
