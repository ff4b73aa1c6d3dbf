/*
 * Renders the booster section of the desktop fit editor grid: a title row, one row per fitted
 * booster, and a trailing empty row for adding another. BoosterSection lays out the rows and hands
 * each fitted booster to BoosterSlotRow. BoosterSlotRow builds context actions, carousel key
 * shortcuts and a tournament-legality state, then shows either BoosterSlotContent for display or
 * BoosterSelectorRow for editing. Side effects appear both as numbered circles and as context menu
 * entries, and both toggle them through the fit editor undo/redo queue. Selector suggestions are
 * narrowed to the current booster's slot and to the active tournament rules.
 *
 * Private composables for the booster editor: icons for enabling or disabling all boosters, a
 * check mark, and the grid row shown for an empty booster slot.
 *
 * The booster edits (fitting, replacing, removing, switching it or its side effects on and off),
 * each a replacement of the booster; a booster row's actions; side effects' texts; suggestions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.MouseButton
import compose.input.onMousePress
import compose.utils.HSpacer
import compose.widgets.GridScope
import compose.widgets.LocalRowIndex
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Booster
import ixlavik.tournaments.areBoostersLegal
import ixlavik.tournaments.isBoosterLegal
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.tooltip
import ixlavik.ui.fiteditor.effects.rememberDisplayedBoosterEffects
import ixlavik.ui.widgets.EmptyIcon
import ixlavik.ui.widgets.MenuItemHeading
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.Check
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.fiteditor.effects.displayedBoosterEffects
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

/**
 * Builds the selector's search function. A null receiver means an empty slot, which gets the
 * general booster autosuggest unchanged. A fitted booster gets an autosuggest keyed by its slot,
 * and an empty query returns the carousel's items instead of nothing.
 */
@Composable
private fun BoosterType?.rememberAutoSuggest(carousel: Carousel<BoosterType>?): suspend (String) -> List<BoosterType> {
    if (this == null) return IxlavikContext.autoSuggest.boosterTypes

    // Callers pass a null carousel only together with a null booster, so a fitted booster must
    // arrive with a carousel; this assertion enforces that pairing.
    carousel!!
    val autoSuggest = IxlavikContext.autoSuggest.rememberForBoosterTypes(slot)
    // Remembered on both inputs so the wrapping lambda is not rebuilt on every recomposition.
    return remember(autoSuggest, carousel) {
        autoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

/**
 * Wraps a search function so it keeps only results for which isBoosterLegal holds under the active
 * tournament rules. With no active rules the receiver is returned as is, with no filtering cost.
 */
@Composable
private fun (suspend (String) -> List<BoosterType>).withActiveTournamentRules(): suspend (String) -> List<BoosterType> {
    val tournamentRules = IxlavikContext.tournaments.activeRules ?: return this

    return remember(this, tournamentRules) {
        val eveData = IxlavikContext.eveData
        filterResults { isBoosterLegal(eveData, tournamentRules, it) }
    }
}

/**
 * The editing row has two sources: typed queries go through the autosuggest chain, and browsing
 * goes through the boosters market group narrowed by the filter below.
 */
@Composable
private fun GridScope.GridRowScope.BoosterSelectorRow(
    currentBooster: BoosterType?,
    carousel: Carousel<BoosterType>?,
    onBoosterSelected: (BoosterType) -> Unit,
    onEditingCancelled: () -> Unit
) {
    val autoSuggest = currentBooster.rememberAutoSuggest(carousel).withActiveTournamentRules()

    val tournamentRules = IxlavikContext.tournaments.activeRules
    val eveData = IxlavikContext.eveData
    val fit = LocalFit.current
    val boosters = eveData.marketGroups.boosters

    // When replacing a fitted booster, only types with the same slotIndex pass, so the replacement
    // stays in its slot; an empty slot accepts any booster. Both cases also require tournament
    // legality, and the keys include the rules so a rules change rebuilds the filter.
    val filter = remember(currentBooster, eveData, tournamentRules) {
        { item: EveItemType ->
            item is BoosterType &&
                (currentBooster == null || item.slotIndex == currentBooster.slotIndex) &&
                isBoosterLegal(eveData, tournamentRules, item)
        }
    }

    ItemSelectorRow(
        onItemSelected = onBoosterSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemContent = { booster, _, isMarketTreeItem ->
            DefaultSuggestedEveItemTypeIcon(booster)

            Text(
                text = booster.name,
                modifier = Modifier.weight(1f)
            )

            if (isMarketTreeItem) {
                // Market tree rows show just the slot name after a gap. Suggestion rows instead
                // fill fixed-width columns 5 and 6, matching the slot row's cells.
                HSpacer(IxlavikTheme.spacing.medium)
                Text(text = booster.slotName())
            } else {
                // The suggested info is computed for this booster in the context of the current
                // fit and may be null, which leaves the effect column empty.
                val suggestedBoosterInfo = suggestedItemInfo(
                    fit,
                    items = arrayOf(booster),
                    remember(booster) { booster.suggestedBoosterInfoLambda }
                )

                SuggestedItemColumnText(booster.slotName(), fitEditorColumnWidth(5))
                SuggestedItemColumnText(suggestedBoosterInfo?.effect, fitEditorColumnWidth(6))
            }

            if (IxlavikContext.settings.prices.showInFitEditor) {
                // Only market tree rows need this gap, because their slot name text is not a
                // fixed-width column. Suggestion rows go straight from column 6 to the price.
                if (isMarketTreeItem) {
                    HSpacer(IxlavikTheme.spacing.medium)
                }

                // The price takes column 7's width and is right-aligned.
                ItemPrice(booster, modifier = Modifier.width(fitEditorColumnWidth(PriceColumn)), alignment = TextAlign.End)
            }
        },
        placeholderText = "Booster name",
        marketGroups = listOf(boosters),
        marketTreeFilter = filter,
    )
}

/**
 * Fills the grid cells of a fitted booster row: enabled toggle, type icon, name carousel, side
 * effects, slot name, effects, then price. Cell indices must match the column widths used by the
 * selector row.
 */
@Composable
private fun GridScope.GridRowScope.BoosterSlotContent(
    booster: Booster,
    carousel: Carousel<BoosterType>,
    toggleEnabled: () -> Unit
) {
    cell(0) {
        // Both a primary press and a middle-button press flip the enabled state.
        Icons.ItemEnabledState(
            enabled = booster.enabled,
            modifier = Modifier
                .onMousePress { toggleEnabled() }
                .onMousePress(MouseButton.Middle) { toggleEnabled() }
        )
    }

    cell(1) {
        TypeIconCellContent(booster)
    }

    cell(2) {
        CarouselSlotContent(carousel, booster.type, Modifier.fillMaxWidth(), singleTextOption { it.name })
    }

    // The side effect circles span columns 3 and 4, since a booster can have several side effects.
    cell(3, 2) {
        SideEffectsWidget(booster)
    }

    cell(5) {
        Text(
            text = booster.type.slotName(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    cell(6) {
        ItemEffectsCell(rememberDisplayedBoosterEffects(booster))
    }

    PriceCell(booster.type)
}

/**
 * Draws one circle per side effect in list order. Their numbers therefore match the per-index
 * toggle shortcuts in the context menu. Each circle is sized to 80% of the slot row height.
 */
@Composable
private fun SideEffectsWidget(booster: Booster) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall),
        verticalAlignment = Alignment.Top
    ) {
        booster.type.sideEffects.forEachIndexed { index, sideEffect ->
            SideEffectCircle(
                booster = booster,
                sideEffect = sideEffect,
                sideEffectIndex = index,
                modifier = Modifier.size(IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.8f)
            )
        }
    }
}

/**
 * Draws one side effect as a numbered circle: filled when the effect is active, outlined when it
 * is not. A click toggles the effect through the undo/redo queue, and hovering shows the effect's
 * display text.
 */
@Composable
private fun SideEffectCircle(
    booster: Booster,
    sideEffect: BoosterType.SideEffect,
    sideEffectIndex: Int,
    modifier: Modifier
) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val textColor = LocalContentColor.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val circleColor = IxlavikTheme.colors.base().primary
    val drawCircleInside = booster.isSideEffectActive(sideEffect)
    val textStyle = IxlavikTheme.textStyles.sideEffectWidget

    Box(
        modifier = modifier
            .graphicsLayer() // ensure a new compositing layer is created
            .drawWithCache {
                // Numbers are one-based, so the first side effect shows "1".
                val text = (sideEffectIndex + 1).toString()
                val textLayoutResult = textMeasurer.measure(text, textStyle)
                // Centers the text in the box. For example, a 20px-wide box with 8px-wide text
                // gives a left offset of 6.
                val textLeft = (size.width - textLayoutResult.size.width) / 2
                val textTop = (size.height - textLayoutResult.size.height) / 2
                val textOffset = Offset(textLeft, textTop)
                // The outline width is given in dp and converted to pixels with the current
                // density.
                val circleStyle = if (drawCircleInside) Fill else Stroke(width = with(density) { 1.5.dp.toPx() })

                onDrawBehind {
                    // The radius is half of the smaller dimension, so the circle fits even in a
                    // non-square box.
                    drawCircle(color = circleColor, radius = size.minDimension / 2, style = circleStyle)
                    drawText(textLayoutResult, textColor, textOffset)
                }
            }
            .onMousePress {
                // Going through the queue makes each toggle undoable.
                undoRedoQueue.performAndAppend(toggleSideEffectActive(booster, sideEffect))
            }
            .tooltip {
                sideEffectDisplayText(booster, sideEffect)
            }
    )
}

/**
 * Parses the clipboard text into a booster type and fits it. With a slotIndex, a pasted booster
 * from a different slot is silently ignored. A null slotIndex, used by the empty row, accepts any
 * booster.
 */
private fun SlotContextAction.Companion.pasteBooster(
    clipboard: Clipboard,
    slotIndex: Int?,
    fitBooster: (BoosterType) -> Unit
): SlotContextAction =
    pasteFromClipboard(clipboard, EveData::boosterFromClipboardText) {
        if (slotIndex != null) {
            if (slotIndex == it.slotIndex) {
                fitBooster(it)
            }
        } else {
            fitBooster(it)
        }
    }

/**
 * Builds one fitted booster row. It wires the context menu, keyboard shortcuts, legality state and
 * the display and editing content into SlotRow.
 */
@Composable
private fun GridScope.BoosterSlotRow(testTag: String, booster: Booster, actions: BoosterSlotActions) {
    // Reports the recomposition to the counters when they are provided, which lets tests track how
    // often each row recomposes.
    LocalCompositionCounters.current?.recomposed(testTag)

    val type = booster.type
    val tournamentRules = IxlavikContext.tournaments.activeRules
    val carousel = rememberBoosterCarousel(type, tournamentRules)
    val clipboard = LocalClipboard.current
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val fit = LocalFit.current
    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(type)

    // Keyed on everything the actions capture, so the list is rebuilt only when one of those
    // inputs changes.
    val contextActions = remember(booster, actions, clipboard, undoRedoQueue, windowManager, fit, editPriceOverrideAction) {
        listOf(
            SlotContextAction.showInfo(windowManager, booster),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboard, actions.clear, booster::clipboardText),
            SlotContextAction.copyToClipboard(clipboard, booster::clipboardText),
            SlotContextAction.pasteBooster(clipboard, type.slotIndex) {
                // Pasting a booster resets its enabled state instead of keeping the current one.
                actions.fitBooster(it, preserveEnabledState = false)
            },
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
            SlotContextAction.addToCargo(undoRedoQueue, fit, type),
            SlotContextAction.separator,
            editPriceOverrideAction
        )
    }

    val sideEffectActions = sideEffectContextActions(booster)
    // Carousel key shortcuts fit the chosen type with both flags true, unlike paste, which passes
    // preserveEnabledState = false.
    val onFit = remember(actions) { { boosterType: BoosterType -> actions.fitBooster(boosterType, true, true) } }
    val keyShortcuts = Modifier
        .carouselShortcuts(carousel, type, onFit)
        .then(sideEffectActions.toModifier())

    // Produces a message only when the type breaks the active rules. A type named X gives "X is
    // illegal in the active tournament"; a null name falls back to "This".
    val illegalityInTournamentReason = remember(tournamentRules, type) {
        val eveData = IxlavikContext.eveData

        if (!isBoosterLegal(eveData, tournamentRules, type)) {
            "${type.name ?: "This"} is illegal in the active tournament"
        } else {
            null
        }
    }

    // A fitting problem reported by the booster takes precedence over the tournament message.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        illegalFittingReason = booster.illegalFittingReason ?: illegalityInTournamentReason,
        contextActions = contextActions,
        keyShortcuts = keyShortcuts,
        extraContextMenuEntries = { closeMenu ->
            SideEffectContextMenuItems(sideEffectActions, closeMenu)
        },
        editingContent = { onEditingCompleted ->
            val onSelect = remember(carousel, actions, onEditingCompleted) {
                { newBoosterType: BoosterType ->
                    val preserveEnabledState = newBoosterType in carousel.items
                    // The enabled state carries over only when the new type is one of the current
                    // carousel's items. Picking any other booster fits it without preserving the
                    // state.
                    actions.fitBooster(newBoosterType, preserveEnabledState = preserveEnabledState)
                    onEditingCompleted()
                }
            }

            BoosterSelectorRow(type, carousel, onSelect, onEditingCompleted)
        },
        slotContent = {
            BoosterSlotContent(booster, carousel, toggleEnabled = actions.toggleEnabled)
        }
    )
}

/**
 * Builds the side effect actions: Activate All, Deactivate All, then one toggle per side effect.
 * Each is offered both in the context menu and as a key shortcut modifier.
 */
@Composable
private fun sideEffectContextActions(
    booster: Booster
): List<SlotContextAction> {
    val fit = booster.fit
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // The active flags are read outside remember and used as a key. The list is therefore rebuilt
    // whenever any side effect changes state, which keeps enabledByDefault and the icons current.
    val sideEffectActive = booster.type.sideEffects.map(booster::isSideEffectActive)

    return remember(fit, undoRedoQueue, booster, sideEffectActive) {
        buildList {
            add(
                SlotContextAction(
                    "Activate All",
                    enabledByDefault = sideEffectActive.any { !it },
                    icon = activateAllIcon,
                    shortcuts = FitEditorKeyShortcuts.activateAllBoosterSideEffects
                ) {
                    // setSideEffectsActive can return null, and only a returned action is
                    // performed and appended to the queue.
                    setSideEffectsActive(booster, booster.type.sideEffects.map { it to true })?.let(undoRedoQueue::performAndAppend)
                }
            )

            add(
                SlotContextAction(
                    "Deactivate All",
                    enabledByDefault = sideEffectActive.any { it },
                    icon = deactivateAllIcon,
                    shortcuts = FitEditorKeyShortcuts.deactivateAllBoosterSideEffects
                ) {
                    setSideEffectsActive(booster, booster.type.sideEffects.map { it to false })?.let(undoRedoQueue::performAndAppend)
                }
            )

            addAll(
                booster.type.sideEffects.mapIndexed { index, sideEffect ->
                    SlotContextAction(
                        sideEffectDisplayText(booster, sideEffect),
                        icon = if (booster.isSideEffectActive(sideEffect)) activeSideEffectIcon else EmptyIcon,
                        shortcuts = FitEditorKeyShortcuts.toggleBoosterSideEffect.getOrNull(index)
                    ) {
                        undoRedoQueue.performAndAppend(toggleSideEffectActive(booster, sideEffect))
                    }
                }
            )
        }
    }
}

/**
 * Appends the side effect actions after the regular context menu entries, under their own heading.
 */
@Composable
private fun ColumnScope.SideEffectContextMenuItems(
    contextActions: List<SlotContextAction>,
    closeMenu: () -> Unit,
) {
    MenuSeparator()
    MenuItemHeading("Side Effects", false)

    // Computed across all entries so that, if any entry has a shortcut, every row reserves the
    // shortcut column and the entries stay aligned.
    val hasKeyShortcuts = contextActions.any { it.shortcuts.isNotEmpty() }

    contextActions.forEach {
        MenuItem(it, showsKeyShortcuts = hasKeyShortcuts, closeMenu = closeMenu)
    }
}

/**
 * The empty trailing row that adds a booster, either by picking one in the selector or by pasting
 * from the clipboard.
 */
@Composable
private fun GridScope.EmptyBoosterSlotRow(fitBooster: (BoosterType) -> Unit) {
    val clipboard = LocalClipboard.current
    val contextActions = listOf(SlotContextAction.pasteBooster(clipboard, null, fitBooster))

    SlotRow(
        modifier = Modifier.testTag("booster-row-empty"),
        contextActions = contextActions,
        editingContent = { onEditingCompleted ->
            val onSelect = remember(fitBooster, onEditingCompleted) {
                { newBoosterType: BoosterType ->
                    fitBooster(newBoosterType)
                    // Editing ends only after the booster has been fitted.
                    onEditingCompleted()
                }
            }

            BoosterSelectorRow(currentBooster = null, carousel = null, onSelect, onEditingCompleted)
        },
        slotContent = emptySlotRowContent
    )
}

/**
 * Returns the number of grid rows it used, so the caller can place the next section after it.
 */
@Composable
fun GridScope.BoosterSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val fittedBoosters = fit.boosters.fitted

    // The whole section is hidden, using zero rows, only when the active rules disallow boosters
    // and none are fitted. Boosters that are already fitted stay visible even under such rules.
    if (!areBoostersLegal(IxlavikContext.tournaments.activeRules) && fittedBoosters.isEmpty()) {
        return 0
    }

    var rowIndex = firstRowIndex

    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Boosters"))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current

    for ((rowIndexInSection, booster) in fittedBoosters.withIndex()) {
        // Each row gets its grid index through LocalRowIndex, and the index advances once per row.
        CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
            BoosterSlotRow(
                testTag = TestTags.FitEditor.boosterRow(rowIndexInSection),
                booster = booster,
                actions = rememberBoosterSlotActions(
                    fit = fit,
                    slotIndex = booster.type.slotIndex,
                    undoRedoQueue = undoRedoQueue,
                    carouselOnFitted = TriggerDesktopCarouselAnimation
                )
            )
        }
    }

    // The empty row is always appended, so at least two rows are used whenever the section shows.
    CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
        val fitBooster = remember(fit, undoRedoQueue) { fitBoosterAction(fit, undoRedoQueue) }
        EmptyBoosterSlotRow(fitBooster)
    }

    // For example, two fitted boosters use a title row, two booster rows and the empty row, so 4
    // rows are consumed.
    return rowIndex - firstRowIndex
}

@Composable
private fun EnableAllIcon() {
    Icons.EnableAll()
}

@Composable
private fun DisableAllIcon() {
    Icons.DisableAll()
}

@Composable
private fun CheckIcon() {
    // A null content description marks the check mark as decorative, so accessibility services do
    // not announce it.
    Icon(imageVector = Icons.style.Check, contentDescription = null)
}

@Composable
private fun GridScope.GridRowScope.EmptyBoosterSlot() {
    EmptyRowContent(text = "Empty booster slot")
}

private val activateAllIcon: @Composable () -> Unit = { EnableAllIcon() }

private val deactivateAllIcon: @Composable () -> Unit = { DisableAllIcon() }

private val activeSideEffectIcon: @Composable () -> Unit = { CheckIcon() }

private val emptySlotRowContent: @Composable GridScope.GridRowScope.() -> Unit = { EmptyBoosterSlot() }

private fun Booster.info(enabled: Boolean = this.enabled, sideEffects: Set<BoosterType.SideEffect> = type.sideEffects.filter(::isSideEffectActive).toSet()) =
    BoosterInfo(type, enabled, sideEffects)

private fun changeBoosterAction(booster: Booster, changed: BoosterInfo) =
    booster.info().let { if (it == changed) null else FitItemReplacement(booster.fit, it, changed) }

/** Fits [type] in place of the booster in its slot (keeping its enabled state when told); null when it is there. */
fun replaceBoosterAction(fit: Fit, type: BoosterType, preserveEnabledState: Boolean): FitEditingAction? {
    val current = fit.boosters.inSlot(type.slotIndex)
    return if (current?.type == type) null
        else FitItemReplacement(fit, current?.info(), BoosterInfo(type, !preserveEnabledState || current?.enabled != false, emptySet()))
}

/** Makes each of [sideEffects] of [booster] active or not; null when none changes. */
fun setSideEffectsActive(booster: Booster, sideEffects: List<Pair<BoosterType.SideEffect, Boolean>>): FitEditingAction? {
    val active = booster.info().activeSideEffects.toMutableSet()
    for ((sideEffect, isActive) in sideEffects) if (isActive) active += sideEffect else active -= sideEffect
    return changeBoosterAction(booster, booster.info(sideEffects = active))
}

fun toggleSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect): FitEditingAction =
    setSideEffectsActive(booster, listOf(sideEffect to !booster.isSideEffectActive(sideEffect)))!!

/** What [sideEffect] of [booster] does when active, such as "-20% Shield Capacity". */
fun sideEffectDisplayText(booster: Booster, sideEffect: BoosterType.SideEffect): String {
    val attribute = sideEffect.effect.modifiers.first { it.modifyingAttribute == sideEffect.penalizedAttribute }.modifiedAttribute
    return "${booster.property(sideEffect.penalizedAttribute).doubleValue.toDecimalWithPrecisionAtMost(1)}% ${attribute.displayName ?: attribute.name}"
}

fun BoosterType.slotName(): String = "Slot $slot"

/** Fits the booster it is given into [fit] through [undoRedoQueue]. */
fun fitBoosterAction(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue): (BoosterType) -> Unit =
    { undoRedoQueue.performAndAppendIfNotNull(replaceBoosterAction(fit, it, false)) }

/** The actions of the row of the booster in [slotIndex]; fitting through the carousel also performs [carouselOnFitted]. */
class BoosterSlotActions(
    private val fit: Fit,
    private val slotIndex: Int,
    private val queue: FitEditorUndoRedoQueue,
    private val ctx: SlotActionContext,
    private val carouselOnFitted: UndoRedoAction<FitEditorUndoRedoContext>?,
) {
    private val booster get() = fit.boosters.inSlot(slotIndex)!!

    private fun perform(action: () -> UndoRedoAction<FitEditorUndoRedoContext>?) {
        if (!ctx.stale) queue.performAndAppendIfNotNull(action())
    }

    fun fitBooster(type: BoosterType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        perform { replaceBoosterAction(fit, type, preserveEnabledState)?.undoRedoTogether(carouselOnFitted.takeIf { triggerCarouselAnimation }) }

    val clear = { perform { FitItemReplacement(fit, booster.info(), null).undoRedoTogether(ctx.markStaleAction()) } }

    val toggleEnabled = { perform { changeBoosterAction(booster, booster.info(enabled = !booster.enabled)) } }
}

@Composable
fun rememberBoosterSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue, carouselOnFitted: UndoRedoAction<FitEditorUndoRedoContext>?) =
    rememberSlotActions(fit, slotIndex, undoRedoQueue) { BoosterSlotActions(fit, slotIndex, undoRedoQueue, it, carouselOnFitted) }

@Composable
fun rememberBoosterCarousel(type: BoosterType, rules: TournamentRules?) =
    rememberVariantCarousel(type, rules) { it.slot == type.slot && isBoosterLegal(IxlavikContext.eveData, rules, it) }

/** What fitting this booster, enabled, would do; computed on a copy of the fit. */
val BoosterType.suggestedBoosterInfoLambda: suspend TempFittingScopeProvider.() -> SuggestedItemInfo?
    get() = { withEditedFitCopy({ fit ->
        performEdit(replaceBoosterAction(fit, this@suggestedBoosterInfoLambda, false))
        fit.boosters.inSlot(slotIndex)?.let { setEnabled(it, true) } // when it was there, disabled
    }, { fit ->
        fit.boosters.inSlot(slotIndex)?.let { SuggestedItemInfo(suggestedItemText(displayedBoosterEffects(it))) }
    }) }
