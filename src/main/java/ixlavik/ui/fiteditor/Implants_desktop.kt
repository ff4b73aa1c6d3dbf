/*
 * Renders the implants part of the fit editor as a block of grid rows: a title row, one row per
 * fitted implant and a trailing empty row for adding a new one. Each row is a SlotRow that
 * switches between its slot content and an ImplantSelectorRow while being edited. The selector
 * combines an auto-suggest search with a browsable market tree, and both are narrowed by the
 * active tournament rules. Fitting, clearing and toggling go through the fit editor's undo/redo
 * queue. ImplantSection hands out consecutive row indices through LocalRowIndex and returns how
 * many rows it used, so the caller can place the next section.
 *
 * Private composables for the implant editor: an implant set icon that fills all the space it is
 * given, and the placeholder grid row for an empty implant slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GridScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import compose.input.MouseButton
import compose.input.onMousePress
import compose.utils.HSpacer
import compose.utils.SingleLineText
import compose.widgets.LocalRowIndex
import eve.data.EveItemType
import eve.data.ImplantSet
import eve.data.types.ImplantType
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Implant
import ixlavik.tournaments.isImplantLegal
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effects.rememberDisplayedImplantEffects
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.CompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.plus

@Composable
private fun ImplantSetIconSlot() {
    ImplantSetIcon(Modifier.fillMaxSize())
}

@Composable
private fun GridScope.GridRowScope.EmptyImplantSlot() {
    EmptyRowContent(text = "Empty implant slot")
}

/**
 * Picks the search source for the selector. A null receiver is the empty row, which offers every
 * implant set and implant type. A real implant offers only types for its own slot, and an empty
 * query lists the carousel's items.
 */
@Composable
private fun ImplantType?.rememberAutoSuggest(
    carousel: Carousel<ImplantType>?,
): suspend (String) -> List<Any> {
    if (this == null) {
        // Without a current implant, suggest all implant sets and implant types
        return IxlavikContext.autoSuggest.implantSets + IxlavikContext.autoSuggest.implantTypes
    }
    // Precondition: a non-null implant must come with a carousel, otherwise this throws; the
    // assertion also lets the lambda below use carousel as non-null.
    carousel!!
    val searchAutoSuggest = IxlavikContext.autoSuggest.rememberForImplantTypes(slot)

    // On an empty query, suggest the carousel's implants
    return remember(searchAutoSuggest, carousel) {
        searchAutoSuggest.onEmptyQueryReturn { carousel.items }
    }
}

/**
 * Wraps a suggestion source so that its results obey the active tournament rules, or returns it
 * unchanged when none are active. Implant types are kept when legal, and a set is kept only if
 * every one of its types is legal, so one illegal implant hides the whole set. Any other kind of
 * result is dropped.
 */
@Composable
private fun (suspend (String) -> List<Any>).withActiveTournamentRules(): suspend (String) -> List<Any> {
    val rules = IxlavikContext.tournaments.activeRules ?: return this
    // Keyed on both the source and the rules, so the filtered wrapper is rebuilt only when either
    // of them changes.
    return remember(this, rules) {
        val eveData = IxlavikContext.eveData
        filterResults {
            when (it) {
                is ImplantType -> isImplantLegal(eveData, rules, it)
                is ImplantSet -> it.implantTypes.all { type -> isImplantLegal(eveData, rules, type) }
                else -> false
            }
        }
    }
}

/**
 * Editing row for an implant slot, or for the empty row when currentImplant is null. It forwards
 * to the generic SelectorRow the suggestion source, the selection dispatch, suggestion naming and
 * per-suggestion content. Keyboard focus goes to the search field only on the empty row.
 */
@Composable
private fun GridScope.GridRowScope.ImplantSelectorRow(
    currentImplant: ImplantType?, // `null` for the empty row
    carousel: Carousel<ImplantType>?,
    onImplantSelected: (ImplantType) -> Unit,
    onImplantSetSelected: (ImplantSet) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val autoSuggest = currentImplant.rememberAutoSuggest(carousel).withActiveTournamentRules()
    val tournamentRules = IxlavikContext.tournaments.activeRules
    val eveData = IxlavikContext.eveData
    val fit = LocalFit.current
    // Search results mix ImplantType and ImplantSet, so the choice is routed to the matching
    // callback; any other item is ignored.
    val onItemSelected = remember(onImplantSelected, onImplantSetSelected) {
        { item: Any ->
            when (item) {
                is ImplantType -> onImplantSelected(item)
                is ImplantSet -> onImplantSetSelected(item)
                else -> {}
            }
        }
    }
    // Remembered without keys because the lambda captures nothing that changes.
    val nameOfSuggestion = remember {
        { item: Any ->
            when (item) {
                is ImplantType -> item.name
                is ImplantSet -> item.displayName
                else -> "Unknown implant"
            }
        }
    }
    // Filter for the market tree. Replacing an implant shows only types with the same slotIndex,
    // while the empty row allows any slot. Legality is checked with the current rules, which may
    // be null.
    val filter = remember(currentImplant, eveData, tournamentRules) {
        { it: EveItemType ->
            it is ImplantType &&
                (currentImplant == null || it.slotIndex == currentImplant.slotIndex) &&
                isImplantLegal(eveData, tournamentRules, it)
        }
    }

    SelectorRow(
        onItemSelected = onItemSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        nameOfSuggestion = nameOfSuggestion,
        suggestedItemContent = { item, _, isMarketTreeItem ->
            when (item) {
                is ImplantType -> {
                    DefaultSuggestedEveItemTypeIcon(item)

                    SuggestedImplantText(item, modifier = Modifier.weight(1f))

                    // Market tree entries show only the slot name after a spacer. Search results
                    // instead use fixed-width columns 5 and 6 for slot and effect, so they line up
                    // with the fitted slot rows.
                    if (isMarketTreeItem) {
                        HSpacer(IxlavikTheme.spacing.medium)
                        Text(item.slotName())
                    } else {
                        // The info can be null, in which case the effect column is left without
                        // text.
                        val itemInfo = suggestedItemInfo(fit, item) {
                            suggestedImplantInfo(item)
                        }
                        SuggestedItemColumnText(
                            text = item.slotName(),
                            width = fitEditorColumnWidth(5),
                        )
                        SuggestedItemColumnText(
                            text = itemInfo?.effect,
                            width = fitEditorColumnWidth(6),
                        )
                    }
                }
                is ImplantSet -> {
                    // A set has no single type icon, so a generic implant-set icon is drawn in the
                    // standard icon container.
                    DefaultSuggestedIconContainer {
                        ImplantSetIconSlot()
                    }

                    SuggestedImplantSetText(item, modifier = Modifier.weight(1f))
                }
                else -> {}
            }

            if (IxlavikContext.settings.prices.showInFitEditor) {
                // A market tree entry has no fixed-width columns before the price, so a spacer
                // keeps the price apart from the slot name.
                if (isMarketTreeItem) {
                    HSpacer(IxlavikTheme.spacing.medium)
                }
                val eveItemPrices = IxlavikContext.eveItemPrices
                // A set is priced from all its implant types together. When no price data is
                // loaded, eveItemPrices is null and the price is null.
                val priceInfo = when (item) {
                    is ImplantType -> eveItemPrices?.get(item)
                    is ImplantSet -> eveItemPrices?.run { item.implantTypes.sumOf { get(it) ?: 0.0 } }
                    else -> null
                }
                Price(
                    price = priceInfo,
                    alignment = TextAlign.End,
                    modifier = Modifier.width(fitEditorColumnWidth(PriceColumn)),
                )
            }
        },
        marketTreeFilter = filter,
        marketGroups = eveData.marketGroups.childrenOf(eveData.marketGroups.implants),
        placeholderText = "Implant or pirate set name",
    )
}

/**
 * Slot content for a fitted implant, laid out in the same grid columns as the suggestions. Column
 * 0 holds the enabled toggle, column 1 the type icon, then the carousel, the slot name in column
 * 5, the effects in column 6 and the price cell.
 */
@Composable
private fun GridScope.GridRowScope.ImplantSlotContent(
    implant: Implant,
    carousel: Carousel<ImplantType>,
    onToggleEnabled: () -> Unit,
) {
    cell(0) {
        // The primary and the middle mouse button both toggle the implant, and the presses are
        // consumed so that they don't also reach the row.
        Icons.ItemEnabledState(
            enabled = implant.enabled,
            modifier = Modifier
                .onMousePress(consume = true) { onToggleEnabled() }
                .onMousePress(MouseButton.Middle, consume = true) { onToggleEnabled() },
        )
    }

    cell(1) {
        TypeIconCellContent(implant)
    }

    cell(2, 3) {
        CarouselSlotContent(
            carousel = carousel,
            item = implant.type,
            modifier = Modifier.fillMaxWidth(),
            singleTextOption(),
        )
    }

    cell(5) {
        SingleLineText(implant.type.slotName())
    }

    cell(6) {
        ItemEffectsCell(effects = implant.rememberDisplayedImplantEffects())
    }

    PriceCell(implant.type)
}

/**
 * Builds the paste action from clipboard text. With a null slotIndex (the empty row) any parsed
 * implant is fitted. Otherwise the implant is fitted only when its slot matches: pasting a slot 5
 * implant into a slot 3 row silently does nothing.
 */
private fun SlotContextAction.Companion.pasteImplant(
    clipboard: Clipboard,
    slotIndex: Int?,
    fitImplant: (ImplantType) -> Unit,
) = pasteFromClipboard(
    clipboard = clipboard,
    parse = { implantFromClipboardText(it) },
    onFit = { implant ->
        if (slotIndex == null) {
            fitImplant(implant)
            return@pasteFromClipboard
        }
        val pastedIntoTheRightSlot = implant.slotIndex == slotIndex
        if (pastedIntoTheRightSlot) {
            fitImplant(implant)
        }
    },
)

/**
 * Row for one fitted implant. It wires its context menu, carousel shortcuts, tournament legality
 * warning, selector and slot content to the ImplantSlotActions for the implant's slot.
 */
@Composable
private fun GridScope.ImplantSlotRow(testTag: String, implant: Implant, actions: ImplantSlotActions) {
    val implantType = implant.type

    // Counts recompositions under the row's test tag.
    CompositionCounters.Recomposed(testTag)

    val tournamentRules = IxlavikContext.tournaments.activeRules
    val carousel = rememberImplantCarousel(implantType, tournamentRules)

    val clipboard = LocalClipboard.current
    val queue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val fit = LocalFit.current
    val priceOverrideAction = SlotContextAction.rememberEditPriceOverride(implantType)

    // The menu is rebuilt whenever any captured value changes. Pasting calls fitImplant with false
    // as the second argument, the same flag that the selector computes as preserveEnabledState.
    val contextActions = remember(implant, actions, clipboard, queue, windowManager, fit, priceOverrideAction) {
        listOf(
            SlotContextAction.showInfo(windowManager, implant),
            SlotContextAction.separator,

            SlotContextAction.cutToClipboard(
                clipboard = clipboard,
                clear = actions.clear,
                prepare = { implant.clipboardText() },
            ),

            SlotContextAction.copyToClipboard(clipboard) { implant.clipboardText() },

            SlotContextAction.pasteImplant(clipboard, implantType.slotIndex, fitImplant = { actions.fitImplant(it, false) }),

            SlotContextAction.separator,

            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
            SlotContextAction.addToCargo(queue, fit, implantType),

            SlotContextAction.separator,

            priceOverrideAction,
        )
    }

    // Carousel shortcuts step through the carousel's implants and fit each one with both extra
    // flags set to true.
    val shortcuts = remember(carousel, implantType, actions) {
        Modifier.carouselShortcuts(carousel, implantType, onSelected = { actions.fitImplant(it, true, true) })
    }

    // Message shown when the implant is illegal under the active tournament rules; it is null when
    // the implant is legal.
    val illegalityInTournamentReason = remember(tournamentRules, implantType) {
        val eveData = IxlavikContext.eveData
        val itemIsLegal = isImplantLegal(eveData, tournamentRules, implantType)
        if (itemIsLegal) return@remember null

        "${implantType.name} is illegal in the active tournament"
    }

    // The implant's own fitting problem takes precedence over the tournament message; only one
    // reason is shown.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyShortcuts = shortcuts,
        contextActions = contextActions,
        illegalFittingReason = implant.illegalFittingReason ?: illegalityInTournamentReason,
        editingContent = { onEditingCompleted ->
            val onSelected = remember(carousel, actions, onEditingCompleted) {
                { it: ImplantType ->
                    // Keep the enabled state when the implant is one of the carousel's items
                    val preserveEnabledState = it in carousel.items
                    actions.fitImplant(it, preserveEnabledState)
                    // Ends editing after fitting, which switches the row back to its slot content.
                    onEditingCompleted()
                }
            }
            val onImplantSetSelected = remember { { _: ImplantSet -> Unit } }

            ImplantSelectorRow(
                currentImplant = implantType,
                carousel = carousel,
                onImplantSelected = onSelected,
                onImplantSetSelected = onImplantSetSelected,
                onEditingCancelled = onEditingCompleted,
            )
        },
        slotContent = {
            ImplantSlotContent(
                implant = implant,
                carousel = carousel,
                onToggleEnabled = actions.toggleEnabled,
            )
        },
    )
}

/**
 * Row used to add an implant. Its only context action is paste, which accepts any slot because
 * slotIndex is null. It has no slot content of its own, and choosing a type or a set fits it and
 * then ends editing.
 */
@Composable
private fun GridScope.EmptyImplantSlotRow(
    fitImplant: (ImplantType) -> Unit,
    fitImplantSet: (ImplantSet) -> Unit,
) {
    val clipboard = LocalClipboard.current
    val contextActions = remember(clipboard, fitImplant) {
        listOf(SlotContextAction.pasteImplant(clipboard, slotIndex = null, fitImplant))
    }

    SlotRow(
        modifier = Modifier.testTag("implant-row-empty"),
        contextActions = contextActions,
        editingContent = { onEditingCompleted ->
            val onSelected = remember(fitImplant, onEditingCompleted) {
                { it: ImplantType ->
                    fitImplant(it)
                    // Ends editing once the chosen type has been fitted.
                    onEditingCompleted()
                }
            }
            val onImplantSetSelected = remember(fitImplantSet, onEditingCompleted) {
                { it: ImplantSet ->
                    fitImplantSet(it)
                    // Ends editing once the chosen set has been fitted.
                    onEditingCompleted()
                }
            }

            ImplantSelectorRow(
                currentImplant = null,
                carousel = null,
                onImplantSelected = onSelected,
                onImplantSetSelected = onImplantSetSelected,
                onEditingCancelled = onEditingCompleted,
            )
        },
        slotContent = { EmptyImplantSlot() },
    )
}

/**
 * Emits the section's rows starting at firstRowIndex and returns the number of rows used.
 */
@Composable
fun GridScope.ImplantSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    var rowIndex = firstRowIndex

    SectionTitleRow(rowIndex++, isFirst, text = AnnotatedString("Implants"))

    val queue = LocalFitEditorUndoRedoQueue.current
    fit.implants.fitted.forEachIndexed { rowIndexInSection, implant ->
        CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
            ImplantSlotRow(
                testTag = TestTags.FitEditor.implantRow(rowIndexInSection),
                implant = implant,
                actions = rememberImplantSlotActions(
                    fit = fit,
                    slotIndex = implant.type.slotIndex,
                    undoRedoQueue = queue,
                    triggerCarouselAnimationAction = TriggerDesktopCarouselAnimation,
                ),
            )
        }
    }

    // The empty row always comes last and takes one more index.
    CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
        // Fitting goes through performAndAppend, so adding a type or a whole set can be undone.
        val fitImplant: (ImplantType) -> Unit = remember(fit, queue) {
            { implantType: ImplantType -> queue.performAndAppendIfNotNull(replaceImplantAction(fit, implantType, false)) }
        }
        val fitImplantSet: (ImplantSet) -> Unit = remember(queue, fit) {
            { implantSet: ImplantSet -> queue.performAndAppendIfNotNull(addImplantSetAction(fit, implantSet)) }
        }

        EmptyImplantSlotRow(
            fitImplant = fitImplant,
            fitImplantSet = fitImplantSet,
        )
    }

    // The title, the implants and the empty row. With firstRowIndex 10 and three implants, rows 10
    // to 14 are used, rowIndex ends at 15 and 5 is returned.
    return rowIndex - firstRowIndex
}
