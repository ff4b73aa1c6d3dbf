/*
 * Builds the cargohold section of the fit editor: a title row with used and total volume, one row
 * per cargo item, and a trailing empty row for adding items. Every change is a FitEditingAction
 * that can perform and revert itself against the fit by slot index, and it is pushed onto the fit
 * editor's undo/redo queue through the CargoSlotActions built in rememberCargoSlotActions. Rows
 * supply context-menu actions (clipboard, move, amount change, price override), an item selector
 * whose suggestions are filtered by the active tournament rules, and drag-to-reorder that maps
 * grid rows back to cargo slots. Actions store slot indices, not item objects, when they are
 * created. Undo and redo therefore rely on the cargohold order being the same as when the action
 * was first performed.
 *
 * Renders the placeholder grid row, through EmptyRowContent, for an unfilled cargo slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import compose.utils.HSpacer
import compose.widgets.GridScope
import compose.widgets.LocalRowIndex
import compose.widgets.dragRowToReorder
import eve.data.EveItemType
import eve.data.asVolume
import eve.data.typeid.isNaniteRepairPaste
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.ImplantType
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.fitting.utils.associateWithIndex
import ixlavik.tournaments.isCargoItemLegal
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.shortName
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onlyCurrentItemWhenEditingAmount
import ixlavik.utils.rememberItemWithAmountTextFieldState
import ixlavik.utils.undoRedoTogether
import ixlavik.utils.withAmount

/**
 * The new item always goes after the current contents, so a cargohold holding 3 items adds it at
 * slot 3. It is built as a replacement with no previous item.
 */
fun addCargoItemAction(fit: Fit, itemType: EveItemType, amount: Int): FitEditingAction {
    val slotIndex = fit.cargohold.contents.size
    return CargoItemReplacement(
        fit,
        null,
        CargoItemInfo(slotIndex, itemType, amount),
    )
}

/**
 * Merges the given types into the cargohold. A type already present adds its amount to the
 * existing item. Other types are appended in input order. For example, with contents [A, B] and
 * input [(B, 5), (C, 2), (D, 1)], B gains 5 at slot 1, C goes to slot 2 and D to slot 3. Slots are
 * computed once, from the contents before the edit, and reused by both perform and revert.
 */
fun bulkAddCargoAction(
    fit: Fit,
    itemTypesAndAmounts: Collection<Pair<EveItemType, Int>>
): FitEditingAction {
    // Maps each type currently in the cargohold to its slot index; types added by this same call
    // are not included.
    val currentItemsSlotByType = associateWithIndex(fit.cargohold.contents.map { it.type })

    // Next free slot for a new item; it advances only when an input type is not already in the
    // cargohold.
    var addedSlotIndex = fit.cargohold.contents.size
    val additionInfos = itemTypesAndAmounts.map { (itemType, amount) ->
        val existingCargoItemSlot = currentItemsSlotByType[itemType]
        val slotIndex = existingCargoItemSlot ?: addedSlotIndex++
        BulkCargoAdditionInfo(
            slotIndex = slotIndex,
            editExistingItem = existingCargoItemSlot != null,
            type = itemType,
            amount = amount,
        )
    }

    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            // Applies the entries in input order, so new items are added at increasing indices
            // that match the precomputed slotIndex values.
            for (info in additionInfos) {
                if (info.editExistingItem) {
                    val item = fit.cargohold.contents[info.slotIndex]
                    setAmount(item, item.amount + info.amount)
                } else {
                    addCargoItem(fit, info.type, info.amount, info.slotIndex)
                }
            }
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            // Reverts in reverse order, so appended items are removed from the last one back and
            // each earlier precomputed index still points at its own item.
            for (info in additionInfos.asReversed()) {
                if (info.editExistingItem) {
                    val item = fit.cargohold.contents[info.slotIndex]
                    setAmount(item, item.amount - info.amount)
                } else {
                    removeCargoItem(fit, fit.cargohold.contents[info.slotIndex])
                }
            }
        }
    }
}

internal fun replaceCargoItemAction(
    fit: Fit,
    slotIndex: Int,
    itemType: EveItemType,
    amount: Int,
): FitEditingAction? {
    // Captures the current type and amount so the replacement can restore them on revert.
    val cargoItem = fit.cargohold.contents[slotIndex]
    // Don't create any (useless) action if replacing with the exact same info
    if (cargoItem.type == itemType && cargoItem.amount == amount) return null

    return CargoItemReplacement(
        fit,
        CargoItemInfo(slotIndex, cargoItem.type, cargoItem.amount),
        CargoItemInfo(slotIndex, itemType, amount)
    )
}

internal fun removeCargoItemAction(fit: Fit, slotIndex: Int): FitEditingAction {
    val cargoItem = fit.cargohold.contents[slotIndex]
    // Records the removed item's slot, type and amount, so revert can put it back at the same
    // slot.
    return CargoItemReplacement(
        fit,
        CargoItemInfo(slotIndex, cargoItem.type, cargoItem.amount),
        null
    )
}

/**
 * The previous amount is fixed when the action is created. Both perform and revert look the item
 * up by slot index each time they run, rather than holding the item object.
 */
fun setCargoAmountAction(fit: Fit, slotIndex: Int, amount: Int): FitEditingAction? {
    val cargoItem = fit.cargohold.contents[slotIndex]
    val prevAmount = cargoItem.amount
    // Don't create any (useless) action if setting to the same amount
    if (prevAmount == amount) return null
    return object : FitEditingAction {
        override fun FittingEngine.ModificationScope.performEdit() {
            val cargoItem = fit.cargohold.contents[slotIndex]
            setAmount(cargoItem, amount)
        }

        override fun FittingEngine.ModificationScope.revertEdit() {
            val cargoItem = fit.cargohold.contents[slotIndex]
            setAmount(cargoItem, prevAmount)
        }
    }
}

/**
 * Returns null for a move to the same slot, so nothing is added to the undo queue.
 */
fun moveCargoItemAction(fit: Fit, currentIndex: Int, newIndex: Int): FitEditingAction? {
    if (currentIndex == newIndex) return null

    return object : FitEditingAction {
        context(ctx: FitEditorUndoRedoContext)
        /**
         * Besides moving the item, updates the slot selection (when there is one) so it follows
         * the moved item.
         */
        override fun FittingEngine.ModificationScope.performEditWithContext() {
            val cargoItem = fit.cargohold.contents[currentIndex]
            moveTo(cargoItem, newIndex)
            ctx.selectionModel?.selectCargoSlot(newIndex)
        }

        context(ctx: FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEditWithContext() {
            // After perform the item sits at newIndex, so revert takes it from there and moves it
            // back.
            val cargoItem = fit.cargohold.contents[newIndex]
            moveTo(cargoItem, currentIndex)
            ctx.selectionModel?.selectCargoSlot(currentIndex)
        }
    }
}

/**
 * With no active tournament rules, returns the search function unchanged. Otherwise wraps it so
 * results exclude cargo that is illegal under those rules. The wrapper is remembered per function
 * and rules, so a new one is built only when either changes.
 */
@Composable
private fun (suspend (String) -> List<EveItemType>).withActiveTournamentRules(): suspend (String) -> List<EveItemType> {
    val rules = IxlavikContext.tournaments.activeRules ?: return this
    return remember(this, rules) {
        val eveData = IxlavikContext.eveData
        filterResults(this) { item ->
            eveData.isCargoItemLegal(rules, item)
        }
    }
}

/**
 * Item selector shared by filled and empty cargo rows; currentItem is null for the empty row.
 */
@Composable
private fun GridScope.GridRowScope.CargoItemSelectorRow(
    currentItem: CargoItem?,
    onItemSelected: (EveItemType, amount: Int) -> Unit,
    onRemoveItem: () -> Unit,
    onEditingCancelled: () -> Unit,
) {

    // Text field state that holds the item name plus an optional amount, seeded with the current
    // item's name.
    val itemWithAmountState = rememberItemWithAmountTextFieldState(currentItem?.name)
    val autoSuggest = IxlavikContext.autoSuggest.cargoItemTypes
        .withActiveTournamentRules()
        .onlyCurrentItemWhenEditingAmount(itemWithAmountState) { it == currentItem?.type }

    val fit = LocalFit.current
    val eveData = IxlavikContext.eveData
    // On confirm, a missing amount means 1 and an amount of 0 calls onRemoveItem. Each suggestion
    // shows the volume needed for the typed amount: a type of 0.01 volume with amount 1000 needs
    // 10. New items are allowed only in the empty row (currentItem == null). Tournament legality
    // is checked only when rules are active.
    ItemSelectorRow(
        onItemSelected = {
            val amount = itemWithAmountState.amount ?: 1
            if (amount == 0) onRemoveItem() else onItemSelected(it, amount)
        },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        nameOfSuggestion = remember(itemWithAmountState) {
            { _: EveItemType -> itemWithAmountState.textOfChosenItem() }
        },
        textFieldState = itemWithAmountState.textFieldState,
        footer = {
            FitEditorSuggestedItemsFooter {
                Text(
                    "Available:",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Separates the label from the available-volume readout.
                HSpacer(IxlavikTheme.spacing.larger)
                // The available volume counts the current item's volume as freed, because
                // confirming replaces that item.
                FitResourceAvailableInAutoSuggestFooter(
                    availableResource = fit.cargohold.capacity,
                    resourceReleasedOnItemRemoval = currentItem?.volume,
                    formatResourceValue = remember { { it.asVolume(true) } },
                )
                // The spacer keeps the footer aligned with suggestion rows, which show a price
                // column when prices are enabled.
                if (IxlavikContext.settings.prices.showInFitEditor) {
                    // Takes the place of the price column
                    Spacer(Modifier.width(fitEditorColumnWidth(PriceColumn)))
                }
            }
        },
        itemContent = { itemType, _, _ ->
            val amount = itemWithAmountState.amount ?: 1
            DefaultSuggestedEveItemTypeIcon(itemType)
            Text(
                withAmount(itemType.name, amount),
                Modifier.weight(1f),
            )
            HSpacer(IxlavikTheme.spacing.medium)
            ItemResourceNeedInSuggestedItemsRow(
                availableResource = fit.cargohold.capacity,
                requiredResource = itemType.volume * amount,
                resourceReleasedOnItemRemoval = currentItem?.volume,
                formatResourceValue = remember { { it.asVolume(true) } }
            )

            if (IxlavikContext.settings.prices.showInFitEditor) {
                // The price is for the typed amount, not for a single unit.
                ItemPrice(itemType, amount, TextAlign.End, Modifier.width(fitEditorColumnWidth(PriceColumn)))
            }
        },
        marketGroups = remember {
            // Market groups passed to the selector as the expected categories of cargo items.
            with(eveData.marketGroups) {
                listOf(
                    ammoAndCharges,
                    deployableStructures,
                    drones,
                    filaments,
                    implants,
                    boosters,
                    rigs,
                    shipEquipment,
                    ships,
                    skills,
                    subsystems,
                )
            }
        },
        placeholderText = if (currentItem == null) "Amount x Item name" else "Updated amount or Amount x Item name",
        marketTreeFilter = IxlavikContext.tournaments.activeRules?.let { rules ->
            remember(eveData, rules) {
                { type: EveItemType -> eveData.isCargoItemLegal(rules, type) }
            }
        } ?: { true },
    )
}

/**
 * Implants use their short name. For example, an item with amount 3 becomes "3x " followed by the
 * name.
 */
fun CargoItem.displayedText(): String {
    val itemType = type
    val displayName = if (itemType is ImplantType) {
        itemType.shortName()
    } else {
        itemType.name
    }
    return "${amount}x $displayName"
}

@Composable
private fun GridScope.GridRowScope.CargoSlotContent(cargoItem: CargoItem) {
    // Column layout: 1 is the icon, 2 to 4 the name and amount, 5 a per-type note, 6 the volume,
    // then the price cell.
    emptyCell(column = 0)
    cell(column = 1) {
        TypeIconCellContent(cargoItem)
    }
    cell(column = 2, spanColumns = 3) {
        Text(cargoItem.displayedText(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    cell(column = 5) {
        // Column 5 shows a booster's slot name, or a warning for a charge that cannot be loaded.
        // Other types leave the cell empty.
        when (val itemType = cargoItem.type) {
            is BoosterType -> {
                Text(itemType.slotName(), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            is ChargeType -> {
                // Remembered per cargo item and wrapped in derivedStateOf, so it is recomputed
                // only when the state it reads changes.
                val canLoadCharge by remember(cargoItem) {
                    derivedStateOf {
                        IxlavikContext.eveData.run {
                            // Nanite repair paste can always be loaded
                            itemType.isNaniteRepairPaste() ||
                                    // Check if any module accepts this as a charge
                                    cargoItem.fit.modules.all.any { it.type.canLoadCharge(itemType) }
                        }
                    }
                }
                // The warning appears only when no fitted module accepts the charge and it is not
                // nanite repair paste.
                if (!canLoadCharge) {
                    Text(
                        "Not usable",
                        Modifier.tooltip("No fitted modules can load this charge"),
                        color = IxlavikTheme.colors.base().warningContent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
    cell(column = 6) {
        Text(
            text = cargoItem.volume.asVolume(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    PriceCell(cargoItem.type, cargoItem.amount)
}

/**
 * Default amount for pasted text that gives no amount. For a charge it is the sum, over all fitted
 * modules, of how many of that charge each can hold, with modules that cannot load it counting 0.
 * Two launchers holding 40 each give 80, and no suitable module gives 0. Any other type gives 1.
 */
private fun amountToAddWhenPasting(fit: Fit, itemType: EveItemType): Int {
    return if (itemType is ChargeType) {
        fit.modules.all.sumOf { module ->
            maxLoadedChargeAmount(module.type, itemType) ?: 0
        }
    } else {
        1
    }
}

/**
 * Parses clipboard text into a type and an optional amount. When the amount is missing, it falls
 * back to amountToAddWhenPasting.
 */
private fun SlotContextAction.Companion.pasteCargo(
    clipboard: Clipboard,
    fit: Fit,
    putItem: (EveItemType, Int) -> Unit,
): SlotContextAction = pasteFromClipboard(
    clipboard,
    { cargoItemFromClipboardText(this, it) },
    { (itemType, amount) -> putItem(itemType, amount ?: amountToAddWhenPasting(fit, itemType)) }
)

@Composable
private fun GridScope.CargoSlotRow(
    testTag: String,
    cargoItem: CargoItem,
    slotIndex: Int,
    actions: CargoSlotActions,
) {
    // Reports a recomposition under this row's test tag when composition counters are provided.
    LocalCompositionCounters.current?.recomposed(testTag)
    val fit = LocalFit.current
    val windowManager = LocalIxlavikWindowManager.current
    val clipboard = LocalClipboard.current

    val editPriceOverrideAction = SlotContextAction.rememberEditPriceOverride(cargoItem.type)
    // The menu list is rebuilt only when the fit, the item, the actions, the clipboard or the
    // price-override action changes.
    val contextActions = remember(
        fit, cargoItem, actions, clipboard, editPriceOverrideAction
    ) {
        with(SlotContextAction) {
            listOf(
                showInfo(windowManager, cargoItem),
                separator,
                cutToClipboard(clipboard, actions.clear, cargoItem::clipboardText),
                copyToClipboard(clipboard, cargoItem::clipboardText),
                pasteCargo(clipboard, fit, actions.put),
                separator,
                moveSlotUp(actions.canMoveUp(), actions::moveUp),
                moveSlotDown(actions.canMoveDown(), actions::moveDown),
                separator,
                clear(actions.clear),
                addOneItem(actions.addAmount),
                removeOneItem(actions.addAmount),
                separator,
                editPriceOverrideAction,
            )
        }
    }

    val tournamentRules = IxlavikContext.tournaments.activeRules
    // Remembered per active rules and item type. The result is null when the item is legal or no
    // rules are active.
    val illegalityInTournamentReason = remember(tournamentRules, cargoItem.type) {
        val eveData = IxlavikContext.eveData
        if (!eveData.isCargoItemLegal(tournamentRules, cargoItem.type)) {
            "${cargoItem.type.name ?: "This"} is illegal in the active tournament"
        } else {
            null
        }
    }

    // A fitting illegality reason takes precedence over the tournament one. Selecting an item or
    // removing it in the selector also closes the editor.
    SlotRow(
        modifier = Modifier.testTag(testTag).selectableSlot(SlotSelectionModel.CargoSlotKey(slotIndex)),
        reorderModifier = Modifier.dragCargoToReorder(cargoItem, slotIndex, actions),
        contextActions = contextActions,
        illegalFittingReason = cargoItem.illegalFittingReason ?: illegalityInTournamentReason,
        editingContent = { closeEditor ->
            CargoItemSelectorRow(
                cargoItem,
                onItemSelected = remember(actions, closeEditor) {
                    { itemType: EveItemType, amount: Int -> actions.put(itemType, amount); closeEditor() }
                },
                onRemoveItem = remember(actions, closeEditor) { { actions.clear(); closeEditor() } },
                onEditingCancelled = closeEditor
            )
        },
        slotContent = { CargoSlotContent(cargoItem) }
    )
}

/**
 * Row used to add new cargo. Its only context action is paste. Confirming an amount of 0 here just
 * closes the editor, since there is nothing to remove.
 */
@Composable
private fun GridScope.EmptyCargoSlotRow(
    putCargo: (EveItemType, Int) -> Unit,
) {
    val fit = LocalFit.current
    val clipboard = LocalClipboard.current
    val packForBattleAction = rememberPackForBattleAction(fit)

    val contextActions = remember(fit, putCargo, clipboard) {
        listOf(SlotContextAction.pasteCargo(clipboard, fit, putCargo), packForBattleAction)
    }

    SlotRow(
        modifier = Modifier.testTag("cargohold-row-empty"),
        contextActions = contextActions,
        editingContent = { closeEditor ->
            CargoItemSelectorRow(
                null,
                onItemSelected = remember(putCargo, closeEditor) {
                    { itemType: EveItemType, amount: Int -> putCargo(itemType, amount); closeEditor() }
                },
                onRemoveItem = closeEditor,
                onEditingCancelled = closeEditor
            )
        },
        slotContent = { EmptyCargoSlot() }
    )
}

@Composable
context(gridScope: GridScope)
/**
 * Lets a cargo row be dragged within the cargohold rows and turns the drop row into a slot index
 * for actions.moveTo.
 */
private fun Modifier.dragCargoToReorder(
    cargoItem: CargoItem,
    slotIndex: Int,
    actions: CargoSlotActions,
): Modifier {
    val selectionModel = LocalSlotSelectionModel.current
    // Grid rows currently occupied by cargo items, as reported by the selection model; these may
    // be null.
    val cargoholdSlotRows by remember(selectionModel) { selectionModel.cargoholdSlotRowsState }
    // Without known cargo rows, no row accepts the drop.
    val canMoveToRow = { rowIndex: Int -> // Return whether the row can be affected by this drag operation
        cargoholdSlotRows?.contains(rowIndex) ?: false
    }
    // The drop row is offset from the first cargo row. A drop after the source is reduced by one,
    // because removing the dragged item shifts later items up. For example, if cargo rows start at
    // 10 and slot 1 is dropped on row 14, then 4 > 1, so the item moves to 3. Dropped on row 10,
    // it moves to 0.
    val onMove = { _: Int, rowIndex: Int ->
        val cargoRows = cargoholdSlotRows!!
        val preferredItemIndex = rowIndex - cargoRows.first
        val excludingDragSourceOffset = if (preferredItemIndex <= slotIndex) 0 else -1
        val newItemIndex = preferredItemIndex + excludingDragSourceOffset

        actions.moveTo(newItemIndex)
    }

    return dragRowToReorder(
        { with(gridScope) { DraggedItemSlotRepresentation(cargoItem.displayedText()) } },
        canMoveToRow,
        onMove
    )
}

/**
 * Emits the cargohold rows starting at firstRowIndex and returns how many rows it used. Three
 * items give 5: the title, 3 item rows and the empty row. A fit with zero cargo capacity emits
 * nothing and returns 0.
 */
@Composable
fun GridScope.CargoholdSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    val cargoholdCapacity = fit.cargohold.capacity.total

    if (cargoholdCapacity == 0.0) return 0

    var rowIndex = firstRowIndex

    SectionTitleRow(rowIndex++, isFirst, cargoholdSectionTitle(fit))

    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Each row gets its own grid row index through LocalRowIndex and its own slot actions keyed by
    // slot index.
    for ((slotIndex, cargoItem) in fit.cargohold.contents.withIndex()) {
        CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
            CargoSlotRow(
                testTag = TestTags.FitEditor.cargoholdRow(slotIndex),
                cargoItem = cargoItem,
                slotIndex = slotIndex,
                actions = rememberCargoSlotActions(fit, slotIndex, undoRedoQueue),
            )
        }
    }

    // The rows a cargo item can be dragged to, the empty row after the last item included
    val selectionModel = LocalSlotSelectionModel.current
    val slotRows = firstRowIndex + 1..rowIndex
    SideEffect { selectionModel.cargoholdSlotRowsState.value = slotRows }

    CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
        // Always appends at the end of the cargohold through addCargoItemAction.
        val putCargo = remember(fit, undoRedoQueue) {
            { itemType: EveItemType, amount: Int ->
                undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, amount))
            }
        }
        EmptyCargoSlotRow(putCargo)
    }

    // Counts the title, item and empty rows consumed.
    return rowIndex - firstRowIndex
}

@Composable
private fun cargoholdSectionTitle(fit: Fit): AnnotatedString {
    val capacity = fit.cargohold.capacity
    val (text, isValid) = capacity.resourceUseText { value, withUnits -> value.asVolume(withUnits) }
    val extraInfoStyle = IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo.toSpanStyle()

    return buildAnnotatedString {
        append("Cargo")
        withStyle(extraInfoStyle) {
            append("  ")
            append("$text capacity".withValidUsageStyle(
                isValid,
                IxlavikTheme.colors.base().errorContent,
            ))
        }
    }
}

@Composable
private fun rememberCargoSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue
): CargoSlotActions =
    rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        CargoSlotActions(
            put = { itemType, amount ->
                if (!stale) {
                    // Null means the type and amount are unchanged, so nothing is queued.
                    replaceCargoItemAction(fit, slotIndex, itemType, amount)
                        ?.let { undoRedoQueue.performAndAppend(it) }
                }
            },
            clear = {
                if (!stale) {
                    undoRedoQueue.performAndAppend(
                        undoRedoTogether(
                            removeCargoItemAction(fit, slotIndex),
                            markStaleAction(),
                        )
                    )
                }
            },
            addAmount = { addedAmount ->
                if (!stale) {
                    // The new amount is clamped to at least 1, so reducing never removes the item.
                    // At amount 1, adding -1 gives 1 again, and no action is queued.
                    val cargoItem = fit.cargohold.contents[slotIndex]
                    val action = setCargoAmountAction(
                        fit,
                        slotIndex,
                        (cargoItem.amount + addedAmount).coerceAtLeast(1)
                    )
                    if (action != null) {
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
            moveTo = { newIndex ->
                if (!stale) {
                    // Moves are queued with concatenateCommands set to false.
                    moveCargoItemAction(fit, slotIndex, newIndex)?.let {
                        undoRedoQueue.performAndAppend(
                            it,
                            concatenateCommands = false
                        )
                    }
                }
            },
            canMove = { offset ->
                (slotIndex + offset) in fit.cargohold.contents.indices
            },
            moveBy = { offset ->
                if (!stale) {
                    // Moves relative to the current slot. canMove bounds-checks the same target,
                    // so offset -1 from slot 0 gives -1, which is outside the indices.
                    moveCargoItemAction(fit, slotIndex, slotIndex + offset)?.let {
                        undoRedoQueue.performAndAppend(
                            it,
                            concatenateCommands = false
                        )
                    }
                }
            },
        )
    }

@Composable
private fun GridScope.GridRowScope.EmptyCargoSlot() {
    EmptyRowContent(text = "Empty cargo slot")
}
