/*
 * The fit editor: a grid of sections for one fit, one row per slot or item, whose cells line up in
 * the editor's columns (state, icon, name, charge or details, range or slot, effects, price). Each
 * section is a GridScope function that emits its rows from the row index it is given and returns
 * how many it used; FitEditor calls them in order. The editor provides its sections with the fit
 * (LocalFit), the undo/redo queue, the slot selection and the temporary fit for suggestions, and
 * handles the keys that undo, redo and show or hide the prices. Also the cells the sections share
 * and the editor's key shortcuts.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.*
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.onKeyShortcut
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import eve.data.EveItemType
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.*
import ixlavik.ui.widgets.LocalSlotRowFocusHeir
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** The fit the editor edits. */
val LocalFit = staticCompositionLocalOf<Fit> { error("No fit provided") }

/**
 * Edits [fit], a fit of the user's: every edit goes through IxlavikContext.fits.modifyAndSave, so
 * it is saved, and can be undone. [interactionSource] brings requests from outside the editor,
 * such as the fit's statistics asking to edit the incoming damage.
 */
@Composable
fun FitEditor(fit: Fit, modifier: Modifier = Modifier, interactionSource: FitEditorInteractionSource? = null) {
    val coroutineScope = rememberCoroutineScope()
    val selectionModel = remember(fit) { SlotSelectionModel() }
    val undoRedoQueue = remember(fit, coroutineScope) {
        val context = FitEditorUndoRedoContext({ block -> IxlavikContext.fits.modifyAndSave(block) }, selectionModel)
        FitEditorUndoRedoQueue(context, coroutineScope)
    }
    val pricesShownState = IxlavikContext.settings.prices.showInFitEditorState
    // The grid takes the focus of a row that leaves with it, so that the keys below keep working
    val focusRequester = remember { FocusRequester() }
    CompositionLocalProvider(
        LocalFit provides fit,
        LocalFitEditorUndoRedoQueue provides undoRedoQueue,
        LocalSlotSelectionModel provides selectionModel,
        LocalModuleSlotGroupsState provides remember(fit) { ModuleSlotGroupsState() },
        LocalTempFittingScopeProvider provides rememberTempFittingScopeProvider(fit),
        LocalFitEditorInteractionSource provides interactionSource,
        LocalSlotRowFocusHeir provides focusRequester,
    ) {
        LaunchedEffect(interactionSource, selectionModel) {
            for (interaction in interactionSource?.interactions ?: return@LaunchedEffect) when (interaction) {
                FitEditorInteraction.FocusIncomingDamage -> selectionModel.selectedSlot = SlotSelectionModel.IncomingDamageSlotKey
            }
        }
        val columnWidths = if (pricesShownState.value) FitEditorColumnWidths else FitEditorColumnWidths.dropLast(1) + 0.dp
        SimpleGrid(
            columnWidths,
            modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .focusRequester(focusRequester)
                .focusable()
                .fitEditorKeyShortcuts(undoRedoQueue, pricesShownState),
        ) {
            FitEditorSections(fit)
        }
    }
}

/**
 * The editor's sections, in order, each starting at the row after the previous one's.
 */
@Composable
private fun GridScope.FitEditorSections(fit: Fit) {
    var rowIndex = 0
    rowIndex += TacticalModeSection(rowIndex, isFirst = rowIndex == 0, fit)
    rowIndex += SubsystemsSection(rowIndex, isFirst = rowIndex == 0, fit)
    for (slotType in ModuleSlotType.entries)
        rowIndex += ModuleRackSection(rowIndex, isFirst = rowIndex == 0, fit, slotType)
    rowIndex += DroneSection(rowIndex, isFirst = rowIndex == 0, fit)
    rowIndex += ImplantSection(rowIndex, isFirst = rowIndex == 0, fit)
    rowIndex += BoosterSection(rowIndex, isFirst = rowIndex == 0, fit)
    rowIndex += CargoholdSection(rowIndex, isFirst = rowIndex == 0, fit)
    rowIndex += EnvironmentEffectsSection(rowIndex, isFirst = rowIndex == 0, fit)
    for (actions in RemoteEffectFitActions.All)
        rowIndex += RemoteEffectsSection(rowIndex, isFirst = rowIndex == 0, fit, actions)
    rowIndex += IncomingDamageSection(rowIndex, isFirst = rowIndex == 0, fit)
    rowIndex += SecurityStatusSection(rowIndex, isFirst = rowIndex == 0, fit)
}

private fun Modifier.fitEditorKeyShortcuts(undoRedoQueue: FitEditorUndoRedoQueue, pricesShownState: MutableState<Boolean>): Modifier {
    val togglePrices = { pricesShownState.value = !pricesShownState.value }
    return this
        .onKeyShortcut(FitEditorKeyShortcuts.undo, action = undoRedoQueue::undo)
        .onKeyShortcut(FitEditorKeyShortcuts.redo, action = undoRedoQueue::redo)
        .onKeyShortcut(FitEditorKeyShortcuts.redoAlternate, action = undoRedoQueue::redo)
        .onKeyShortcut(FitEditorKeyShortcuts.togglePriceColumnKey, action = togglePrices)
        .onKeyShortcut(FitEditorKeyShortcuts.togglePriceColumnKeyAlternate, action = togglePrices)
}

/**
 * The widths of the editor's columns: state, icon, name (the rest of the width), charge icon (or
 * details), charge, range (or slot), effects and price.
 */
private val FitEditorColumnWidths = listOf(24.dp, 24.dp, Dp.Unspecified, 24.dp, 170.dp, 110.dp, 150.dp, 100.dp)

/**
 * The width of the editor's column [index], for rows (such as suggestions) that line up with it.
 */
fun fitEditorColumnWidth(index: Int): Dp = FitEditorColumnWidths[index]

internal const val PriceColumn = 7

/** The number of the editor's columns, which a row spans to fill the editor's width. */
internal val FitEditorColumnCount get() = FitEditorColumnWidths.size


/**
 * A request made to the fit editor from outside it.
 */
sealed interface FitEditorInteraction {
    /** To start editing the incoming damage. */
    data object FocusIncomingDamage : FitEditorInteraction
}

/**
 * Carries requests to a fit editor; the editor's sections take them from [interactions].
 */
class FitEditorInteractionSource {
    private val channel = Channel<FitEditorInteraction>(Channel.CONFLATED)

    val interactions: ReceiveChannel<FitEditorInteraction> get() = channel

    fun trySend(interaction: FitEditorInteraction) {
        channel.trySend(interaction)
    }
}

val LocalFitEditorInteractionSource = staticCompositionLocalOf<FitEditorInteractionSource?> { null }

/**
 * Which slot row of the editor is selected: the row with keyboard focus, moved by edits (such as
 * moving a module) to where their item went.
 */
class SlotSelectionModel {

    /** The key of the selected slot (see [selectableSlot]), or null. */
    var selectedSlot: Any? by mutableStateOf(null)

    fun selectModuleSlot(slotType: ModuleSlotType, slotIndex: Int) {
        selectedSlot = ModuleSlotKey(slotType, slotIndex)
    }

    fun selectCargoSlot(slotIndex: Int) {
        selectedSlot = CargoSlotKey(slotIndex)
    }

    /** The grid rows of the cargohold's items, as its section lays them out. */
    val cargoholdSlotRowsState: MutableState<IntRange?> = mutableStateOf(null)

    data class ModuleSlotKey(val slotType: ModuleSlotType, val slotIndex: Int)

    data class CargoSlotKey(val slotIndex: Int)

    /** The row adding incoming damage. */
    data object IncomingDamageSlotKey
}

val LocalSlotSelectionModel = staticCompositionLocalOf { SlotSelectionModel() }

/**
 * Makes the slot row this modifies (before its focusable) the one selected while it has focus, and
 * gives it focus when the selection moves to [key].
 */
@Composable
fun Modifier.selectableSlot(key: Any): Modifier {
    val selectionModel = LocalSlotSelectionModel.current
    val focusRequester = remember { FocusRequester() }
    val selected = selectionModel.selectedSlot == key
    LaunchedEffect(selected) {
        if (selected) focusRequester.requestFocus()
    }
    return focusRequester(focusRequester).onFocusChanged { if (it.hasFocus) selectionModel.selectedSlot = key }
}

/**
 * The title row of a section at [rowIndex], with space above it unless it is the first section.
 */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, text: AnnotatedString) {
    row(Modifier.padding(top = if (isFirst) 0.dp else IxlavikTheme.spacing.medium), rowIndex = rowIndex) {
        cell(0, spanColumns = FitEditorColumnCount) {
            Text(text, style = IxlavikTheme.textStyles.mediumHeading, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A section title's account of a resource: what is left of it over its total, as [format] writes
 * the values (with units for the total), and whether it is not overused.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Number> Fit.Resource<T>.resourceUseText(format: (T, withUnits: Boolean) -> String): Pair<String, Boolean> {
    val remaining = (if (total is Int) total.toInt() - used.toInt() else total.toDouble() - used.toDouble()) as T
    return "${format(remaining, false)}/${format(total, true)}" to (used.toDouble() <= total.toDouble())
}

/**
 * This text, in [errorColor] unless [valid].
 */
fun String.withValidUsageStyle(valid: Boolean, errorColor: Color): AnnotatedString =
    if (valid) AnnotatedString(this) else buildAnnotatedString { withStyle(SpanStyle(color = errorColor)) { append(this@withValidUsageStyle) } }

/**
 * The content of a row with no item in it: [text], dimmed, after [leadingIcons].
 */
@Composable
fun GridScope.GridRowScope.EmptyRowContent(text: String, leadingIcons: (@Composable () -> Unit)? = null) {
    if (leadingIcons != null)
        cell(1) { Box(Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)) { leadingIcons() } }
    cell(2, spanColumns = 3) {
        Text(text, color = LocalContentColor.current.copy(alpha = 0.5f), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The icon of [item]'s type.
 */
@Composable
fun TypeIconCellContent(item: EveItem<*>) {
    Icons.EveItemType(item.type, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
}

/**
 * The effects of an item, on one line; all of them, one per line, in its tooltip.
 */
@Composable
fun ItemEffectsCell(effects: List<String>) {
    if (effects.isEmpty()) return
    Text(
        effects.joinToString(", "),
        Modifier.fillMaxWidth().tooltip(effects.joinToString("\n")),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The price cell of a row of [amount] of [type], when the prices are shown.
 */
@Composable
fun GridScope.GridRowScope.PriceCell(type: EveItemType, amount: Int = 1) {
    if (IxlavikContext.settings.prices.showInFitEditor)
        cell(PriceColumn) { ItemPrice(type, amount, TextAlign.End, Modifier.fillMaxWidth()) }
}

/**
 * The price cell of a row whose item has no price, when the prices are shown.
 */
@Composable
fun GridScope.GridRowScope.EmptyPriceCell() {
    if (IxlavikContext.settings.prices.showInFitEditor)
        emptyCell(PriceColumn)
}

/**
 * The price of [amount] of [item]; blank when unknown.
 */
@Composable
fun ItemPrice(item: EveItemType, amount: Int = 1, alignment: TextAlign = TextAlign.Start, modifier: Modifier = Modifier) =
    Price(IxlavikContext.eveItemPrices?.get(item)?.times(amount), alignment, modifier)

/**
 * [price] in ISK, shortened (such as "1.25M"); blank when null.
 */
@Composable
fun Price(price: Double?, alignment: TextAlign = TextAlign.Start, modifier: Modifier = Modifier) {
    Text(price?.asIsk() ?: "", modifier, textAlign = alignment, maxLines = 1)
}

private fun Double.asIsk(): String {
    val (divisor, suffix) = when {
        this >= 1e9 -> 1e9 to "B"
        this >= 1e6 -> 1e6 to "M"
        this >= 1e3 -> 1e3 to "k"
        else -> 1.0 to ""
    }
    return "%.2f".format(java.util.Locale.US, this / divisor).trimEnd('0').trimEnd('.') + suffix + " ISK"
}
