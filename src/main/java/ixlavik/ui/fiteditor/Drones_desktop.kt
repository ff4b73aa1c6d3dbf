/*
 * The drone bay section of the fit editor: a title with the bandwidth and capacity left,
 * a row per drone group (launched or not, size and drones with their variants as a carousel,
 * damage, price) and one adding a group. Editing a row picks drones, and how many, suggesting
 * what each would do; its menu also opens the dialog mutating its drones with a mutaplasmid.
 * The drone edits (adding a group, replacing its drones, resizing, launching, recalling and
 * removing it) are each a replacement of the group.
 *
 * Draws the grid row for an empty drone slot and passes the drone slot icon as its leading icon.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.*
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.widgets.GridScope
import compose.widgets.LocalRowIndex
import eve.data.*
import eve.data.types.DroneType
import ixlavik.*
import ixlavik.fits.mutatedWithDefaultName
import ixlavik.fitting.Fit
import ixlavik.fitting.items.DroneGroup
import ixlavik.tournaments.isDroneLegal
import ixlavik.ui.*
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.*
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.*

/** The items of a drone row's carousel. */
typealias CarouselDroneType = DroneType

/** Puts [size] [type] drones, launched when [active], at [index] of the drone bay in place of the group there; null when the same. */
fun setDroneGroupAction(fit: Fit, index: Int, type: DroneType, size: Int, active: Boolean): FitEditingAction? {
    val current = fit.drones.all.getOrNull(index)?.let { DroneGroupInfo(index, it.type, it.size, it.active) }
    val changed = DroneGroupInfo(index, type, size, active)
    return if (current == changed) null else FitItemReplacement(fit, current, changed)
}

/** The figures shown for [droneGroup]: its damage per second. */
fun displayedDroneGroupEffects(droneGroup: DroneGroup) = listOfNotNull(droneGroup.dpsPattern?.totalDamage?.asDps())

/** What [size] launched [droneType] drones would do in place of the group at [slotIndex], or added when null. */
suspend fun computeSuggestedDroneInfo(scope: TempFittingScopeProvider, droneType: DroneType, size: Int, slotIndex: Int?): SuggestedItemInfo {
    var index = 0
    return scope.withEditedFitCopy({ fit ->
        index = slotIndex ?: fit.drones.all.size
        performEdit(setDroneGroupAction(fit, index, droneType, size, true))
    }, { fit -> SuggestedItemInfo(suggestedItemText(fit.drones.all.getOrNull(index)?.let(::displayedDroneGroupEffects).orEmpty())) })
}

/** The actions of the row of the drone group at [index]; none is done once [ctx] is stale. */
class DroneSlotActions(private val fit: Fit, private val index: Int, private val queue: FitEditorUndoRedoQueue, private val ctx: SlotActionContext) {
    private val group get() = fit.drones.all[index]

    private fun perform(action: () -> UndoRedoAction<FitEditorUndoRedoContext>?) {
        if (!ctx.stale) queue.performAndAppendIfNotNull(action())
    }

    private fun set(type: DroneType = group.type, size: Int = group.size, active: Boolean = group.active) =
        setDroneGroupAction(fit, index, type, size, active)

    /** Replaces the group's drones with [type] drones; null when they are such. */
    fun replaceDroneAction(type: DroneType) = set(type)

    fun setDrones(type: DroneType, size: Int, triggerCarouselAnimation: Boolean = false) =
        perform { set(type, size)?.withDesktopCarouselAnimation(triggerCarouselAnimation) }

    /** Adds [amount] drones to the group (removes them when negative), keeping one at least. */
    fun addAmount(amount: Int) = perform { set(size = (group.size + amount).coerceAtLeast(1)) }

    fun toggleActive() = perform { set(active = !group.active) }

    fun clear() = perform { FitItemReplacement(fit, DroneGroupInfo(index, group.type, group.size, group.active), null).undoRedoTogether(ctx.markStaleAction()) }
}

@Composable
private fun GridScope.GridRowScope.EmptyDroneSlot() {
    EmptyRowContent(
        text = "Empty drone slot",
        leadingIcons = {
            Icons.DroneSlot()
        }
    )
}

/** The rows of [fit]'s drone bay from [firstRowIndex], none without a drone bay and drones; returns how many. */
@Composable
fun GridScope.DroneSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val drones = fit.drones
    if (drones.capacity.total == 0.0 && drones.all.isEmpty()) return 0
    var rowIndex = firstRowIndex
    val errorColor = IxlavikTheme.colors.base().errorContent
    SectionTitleRow(rowIndex++, isFirst, buildAnnotatedString {
        append("Drones")
        withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo.toSpanStyle()) {
            for ((text, valid) in listOf(drones.bandwidth.resourceUseText { v, units -> "${v.toInt()}" + if (units) " Mbit/s" else "" }, drones.capacity.resourceUseText(Double::asVolume)))
                append("  ").also { append(text.withValidUsageStyle(valid, errorColor)) }
        }
    })
    val queue = LocalFitEditorUndoRedoQueue.current
    for ((index, droneGroup) in drones.all.withIndex()) {
        CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
            DroneSlotRow(droneGroup, index, rememberSlotActions(fit, index, queue) { DroneSlotActions(fit, index, queue, it) })
        }
    }
    CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
        val add = remember(fit, queue) { { type: DroneType, size: Int -> queue.performAndAppendIfNotNull(setDroneGroupAction(fit, fit.drones.all.size, type, size, true)) } }
        SlotRow(
            contextActions = listOf(SlotContextAction.pasteDrones(LocalClipboard.current, add)),
            editingContent = { onEditingCompleted ->
                val suggestion = remember { EmptyDroneSlotSuggestion() }
                DroneSelectorRow(null, null, { type, size -> suggestion(this, type, size) }, onEditingCompleted) { type, size ->
                    add(type, size)
                    onEditingCompleted()
                }
            },
            slotContent = { EmptyDroneSlot() },
        )
    }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.DroneSlotRow(droneGroup: DroneGroup, index: Int, actions: DroneSlotActions) {
    val type = droneGroup.type
    val rules = IxlavikContext.tournaments.activeRules
    val carousel = rememberVariantCarousel(type, rules) { isDroneLegal(rules, it) }
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    var mutationDialogShown by remember { mutableStateOf(false) }
    val baseType = (type.mutation?.baseType ?: type) as DroneType
    val contextActions = with(SlotContextAction) {
        listOf(
            showInfo(LocalIxlavikWindowManager.current, droneGroup),
            separator,
            cutToClipboard(clipboard, actions::clear, droneGroup::clipboardText),
            copyToClipboard(clipboard, droneGroup::clipboardText),
            pasteDrones(clipboard) { pastedType, size -> actions.setDrones(pastedType, size) },
            separator,
            clear(actions::clear),
            addOneItem(actions::addAmount),
            removeOneItem(actions::addAmount, droneGroup.size > 1),
            SlotContextAction("Toggle Active", shortcuts = FitEditorKeyShortcuts.togglePrimaryState, action = actions::toggleActive),
            SlotContextAction("Mutate…", IxlavikContext.eveData.mutaplasmidsFor(baseType).isNotEmpty()) { mutationDialogShown = true },
            separator,
            rememberEditPriceOverride(type),
        )
    }
    SlotRow(
        contextActions = contextActions,
        keyShortcuts = Modifier.carouselShortcuts(carousel, type) { actions.setDrones(it, droneGroup.size, true) },
        illegalFittingReason = droneGroup.illegalFittingReason ?: "${type.name} is illegal in the active tournament".takeIf { !isDroneLegal(rules, type) },
        editingContent = { onEditingCompleted ->
            val suggestion = remember(index) { DroneSectionSuggestion(index) }
            DroneSelectorRow(droneGroup, carousel, { droneType, size -> suggestion(this, droneType, size) }, onEditingCompleted) { droneType, size ->
                actions.setDrones(droneType, size)
                onEditingCompleted()
            }
        },
        slotContent = { with(DroneSlotContentAdapter) { content(this@SlotRow, droneGroup, carousel, actions::toggleActive) } },
    )
    if (mutationDialogShown)
        DroneMutationDialog(droneGroup, baseType, actions, coroutineScope) { mutationDialogShown = false }
}

/** The content of a drone row, in the grid row [scope]. */
interface DroneSlotContentProvider {
    @Composable
    fun content(scope: GridScope.GridRowScope, droneGroup: DroneGroup, carousel: Carousel<CarouselDroneType>, toggleActive: () -> Unit)
}

/** The cells of a drone group's row; clicking its state launches or recalls it. */
@Composable
fun GridScope.GridRowScope.DroneSlotContent(droneGroup: DroneGroup, carousel: Carousel<CarouselDroneType>, toggleActive: () -> Unit) {
    cell(0) { Icons.ItemEnabledState(droneGroup.active, Modifier.onMousePress(consume = true, action = toggleActive)) }
    cell(1) { TypeIconCellContent(droneGroup) }
    cell(2, spanColumns = 3) {
        CarouselSlotContent(carousel, droneGroup.type, Modifier.fillMaxWidth(), singleTextOption { withAmount(it.name, droneGroup.size) })
    }
    cell(6) { ItemEffectsCell(displayedDroneGroupEffects(droneGroup)) }
    PriceCell(droneGroup.type, droneGroup.size)
}

private fun SlotContextAction.Companion.pasteDrones(clipboard: Clipboard, onPaste: (DroneType, Int) -> Unit) =
    pasteFromClipboard(clipboard, { cargoItemFromClipboardText(this, it)?.takeIf { (type, _) -> type is DroneType } }) { (type, amount) ->
        onPaste(type as DroneType, amount ?: 1)
    }

private fun DroneGroup.clipboardText() = "${type.name} x$size"

/**
 * The row picking drones and how many ("5x Hobgoblin I") for [current], or a new group when null:
 * the empty query lists the [carousel], an amount alone resizes [current].
 */
@Composable
private fun GridScope.GridRowScope.DroneSelectorRow(
    current: DroneGroup?,
    carousel: Carousel<CarouselDroneType>?,
    computeSuggestedDroneInfo: suspend TempFittingScopeProvider.(DroneType, amount: Int) -> SuggestedItemInfo,
    onEditingCancelled: () -> Unit,
    onSelected: (DroneType, Int) -> Unit,
) {
    val fit = LocalFit.current
    val rules = IxlavikContext.tournaments.activeRules
    val state = rememberItemWithAmountTextFieldState(current?.name)
    val autoSuggest = remember(rules, carousel, state) {
        val legal = IxlavikContext.autoSuggest.droneTypes.filterResults { isDroneLegal(rules, it) }
        (if (carousel == null) legal else legal.onEmptyQueryReturn { carousel.items }).onlyCurrentItemWhenEditingAmount(state) { it == current?.type }
    }
    val amount = { state.amount ?: current?.size ?: 1 }
    ItemSelectorRow(
        onItemSelected = { onSelected(it, amount()) },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemContent = { type, _, _ ->
            val amount = amount()
            DefaultSuggestedIconContainer { DefaultSuggestedEveItemTypeIcon(type) }
            Text(withAmount(type.name, amount), Modifier.weight(1f), maxLines = 1)
            val info = suggestedItemInfo(fit, type, amount) { DroneSelectorSuggestion(computeSuggestedDroneInfo, type, amount)(this) }
            SuggestedItemColumnText(info?.effect, fitEditorColumnWidth(6))
            if (IxlavikContext.settings.prices.showInFitEditor)
                ItemPrice(type, amount, TextAlign.End, Modifier.width(fitEditorColumnWidth(PriceColumn)))
        },
        placeholderText = if (current == null) "Amount x Drone name" else "Updated amount or Amount x Drone name",
        marketGroups = listOf(IxlavikContext.eveData.marketGroups.drones),
        marketTreeFilter = { it is DroneType && isDroneLegal(rules, it) },
        textFieldState = state.textFieldState,
        nameOfSuggestion = { state.textOfChosenItem() },
    )
}

/**
 * Mutates [droneGroup]'s drones (of [baseType] unmutated) with a mutaplasmid: the fit shows them
 * mutated while their values are chosen; confirming makes it an edit that can be undone.
 */
@Composable
private fun DroneMutationDialog(droneGroup: DroneGroup, baseType: DroneType, actions: DroneSlotActions, coroutineScope: CoroutineScope, onDismiss: () -> Unit) {
    val queue = LocalFitEditorUndoRedoQueue.current
    val mutaplasmids = IxlavikContext.eveData.mutaplasmidsFor(baseType)
    val mutation = droneGroup.type.mutation
    var mutaplasmid by remember { mutableStateOf(mutation?.mutaplasmid ?: mutaplasmids.first()) }
    val values = remember(mutaplasmid) { mutableStateMapOf<Attribute<*>, Double>().apply { if (mutation?.mutaplasmid == mutaplasmid) putAll(mutation.mutatedAttributeValues) } }
    // Shows the mutated drones; made outside the undo/redo queue until confirmed
    val shownEdit = remember { mutableStateOf<FitEditingAction?>(null) }
    val mutex = remember { Mutex() }
    val confirmed = remember { mutableStateOf(false) }
    fun show(type: DroneType?) = coroutineScope.launch {
        mutex.withLock {
            val edit = shownEdit.value
            DroneMutationDialogAction(queue.context, type, actions, shownEdit)(this)
            if (type == null && confirmed.value) queue.performAndAppendIfNotNull(edit)
        }
    }
    InnerDialog("Mutate ${baseType.name}", "Mutate", "Cancel", onConfirm = { confirmed.value = true }, onDismiss = { show(null); onDismiss() }) {
        Column(Modifier.width(400.dp)) {
            for (candidate in mutaplasmids) Row {
                RadioButton(candidate == mutaplasmid, {
                    mutaplasmid = candidate
                    show(baseType.mutatedWithDefaultName(candidate, emptyMap()))
                })
                Text(candidate.name)
            }
            for ((attribute, range) in mutaplasmid.attributeRanges.keys.associateWith { mutaplasmid.valueRange(baseType, it)!! }) {
                if (range.isEmpty() || range.start == range.endInclusive) continue
                val value = values[attribute] ?: baseType.attributeValues.getDoubleValue(attribute)
                Text("${attribute.displayName ?: attribute.name}: ${value.toDecimalWithPrecisionAtMost(2)}")
                Slider(value.toFloat(), {
                    values[attribute] = it.toDouble()
                    show(baseType.mutatedWithDefaultName(mutaplasmid, values.toMap()))
                }, valueRange = range.start.toFloat()..range.endInclusive.toFloat())
            }
        }
    }
}
