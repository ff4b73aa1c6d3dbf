/*
 * The module racks of the fit editor: a title row per rack, then a row per slot group. A fitted
 * module's row shows its state (clicked to toggle it), icon, name with its variants as a carousel,
 * spool-up or adaptation cycles (clicked to choose them), charge (chosen from a menu), range,
 * effects and price. Editing a row picks a module through a selector suggesting the rack's
 * modules with what each would do to the fit. Each change goes through the module slot actions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.MouseButton
import compose.input.onMousePress
import compose.widgets.*
import compose.widgets.GridScope
import eve.data.ModuleSlotType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.isModuleLegal
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import ixlavik.ui.fiteditor.effects.displayedModuleEffects
import ixlavik.ui.fiteditor.effects.displayedModuleRange
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import kotlin.math.ceil

/**
 * The rows of [fit]'s [slotType] rack, from [firstRowIndex]: its title and a row per slot group.
 * Returns the number of rows used; none when the ship has no such slots and none is fitted.
 */
@Composable
fun GridScope.ModuleRackSection(firstRowIndex: Int, isFirst: Boolean, fit: ixlavik.fitting.Fit, slotType: ModuleSlotType): Int {
    val slotGroups = LocalModuleSlotGroupsState.current.slotGroups(fit, slotType)
    if (slotGroups.isEmpty())
        return 0

    SectionTitleRow(firstRowIndex, isFirst, rackTitle(fit, slotType))
    val firstSlotRow = firstRowIndex + 1
    // The slot a module dragged onto a row moves to; only single slots trade places
    val slotIndexOfRow = { row: Int -> (slotGroups.getOrNull(row - firstSlotRow) as? SingleModuleSlot)?.slotIndex }
    for ((index, slotGroup) in slotGroups.withIndex()) {
        CompositionLocalProvider(LocalRowIndex provides firstSlotRow + index) {
            key(slotGroup) {
                ModuleSlotRow(slotGroup, slotIndexOfRow)
            }
        }
    }
    return 1 + slotGroups.size
}

@Composable
private fun GridScope.ModuleSlotRow(slotGroup: ModuleSlotGroup, slotIndexOfRow: (Int) -> Int?) {
    val fit = slotGroup.fit
    val slotType = slotGroup.slotType
    val module = slotGroup.repModule
    val tournamentRules = IxlavikContext.tournaments.activeRules
    val carousel = module?.let { rememberModuleCarousel(it.type, tournamentRules) }
    val actions = rememberModuleSlotActions(
        fit,
        slotGroup,
        canMoveSlots = slotGroup is SingleModuleSlot,
        rackSlotGroupingActions = null,
        triggerCarouselAnimationAction = TriggerDesktopCarouselAnimation,
    )
    val clipboard = LocalClipboard.current
    val slotGroupsState = LocalModuleSlotGroupsState.current
    val editPriceOverrideAction = module?.let { SlotContextAction.rememberEditPriceOverride(it.type) }
    // Made at each recomposition, as whether they are enabled depends on the whole rack
    val contextActions = run {
        with(SlotContextAction) {
            val paste = pasteFromClipboard(clipboard, { moduleFromClipboardText(it, slotType) }) { actions.fitModule(it, false, false) }
            if (module == null) listOf(paste)
            else listOf(
                cutToClipboard(clipboard, actions.clear, module::clipboardText),
                copyToClipboard(clipboard, module::clipboardText),
                paste,
                separator,
                clear(actions.clear),
                moveSlotUp(actions.canMoveSlotBy(-1)) { actions.moveSlotBy(-1) },
                moveSlotDown(actions.canMoveSlotBy(1)) { actions.moveSlotBy(1) },
                addOneItem({ actions.addOne() }, actions.canAddOne()),
                removeOneItem({ actions.removeOne() }, actions.canRemoveOne()),
                separator,
                SlotContextAction(
                    if (module.type.isActivable) "Toggle Active" else "Toggle Online",
                    shortcuts = FitEditorKeyShortcuts.togglePrimaryState,
                    action = actions.togglePrimaryState,
                ),
                SlotContextAction("Toggle Online", shortcuts = FitEditorKeyShortcuts.toggleOnlineState, action = actions.toggleOnlineState),
                SlotContextAction(
                    "Toggle Overload",
                    module.type.isOverloadable,
                    shortcuts = FitEditorKeyShortcuts.toggleOverloadState,
                    action = actions.toggleOverloadState,
                ),
                SlotContextAction(if (slotGroupsState.groupWeapons) "Ungroup Weapons" else "Group Weapons") {
                    slotGroupsState.groupWeapons = !slotGroupsState.groupWeapons
                },
                separator,
                editPriceOverrideAction!!,
            )
        }
    }
    val illegalityInTournamentReason = module?.type?.takeIf { !isModuleLegal(tournamentRules, it) }?.let {
        "${it.name} is illegal in the active tournament"
    }
    val selector = remember(slotGroup, actions) { moduleSelectorProvider(slotGroup, actions) }

    SlotRow(
        modifier = Modifier
            .testTag(TestTags.FitEditor.moduleSlotRow(slotType, slotGroup.firstSlotIndex))
            .selectableSlot(SlotSelectionModel.ModuleSlotKey(slotType, slotGroup.firstSlotIndex)),
        reorderModifier = if (slotGroup !is SingleModuleSlot || module == null) Modifier else
            Modifier.dragRowToReorder(
                draggedItemContent = { DraggedItemSlotRepresentation(slotGroup.displayText()) },
                canMoveToRow = { slotIndexOfRow(it) != null },
                onMove = { _, row -> slotIndexOfRow(row)?.let(actions.moveSlotTo) },
            ),
        contextActions = contextActions,
        keyShortcuts = if (module == null || carousel == null) Modifier else
            Modifier.carouselShortcuts(carousel, module.type) { actions.fitModule(it, true, true) },
        illegalFittingReason = module?.illegalFittingReason ?: illegalityInTournamentReason,
        editingContent = { onEditingCompleted ->
            with(selector) {
                content(
                    carousel,
                    { moduleType ->
                        actions.fitModule(moduleType, carousel?.items?.contains(moduleType) == true, false)
                        onEditingCompleted()
                    },
                    onEditingCompleted,
                )
            }
        },
        slotContent = {
            if (module == null) {
                EmptyRowContent(emptyModuleSlotText(slotType))
                return@SlotRow
            }
            ModuleContent(ModuleSlotContent, slotGroup, module, carousel!!, actions, actions.clear)
        },
    )
}

/**
 * The content of [module]'s row, of [slotGroup], as [provider] shows it, with the menu choosing its
 * charge; [actions] toggle its state and switch its cycles.
 */
@Composable
internal fun GridScope.GridRowScope.ModuleContent(
    provider: ModuleSlotContentProvider,
    slotGroup: ModuleSlotGroup,
    module: Module,
    carousel: Carousel<ModuleType>,
    actions: ModuleSlotActions,
    onRemove: () -> Unit,
) {
    var chargeMenuShown by remember { mutableStateOf(false) }
    var cyclesMenuShown by remember { mutableStateOf(false) }
    with(provider) {
        content(
            module,
            slotGroup.slotCountOrNull,
            carousel,
            onRemove = onRemove,
            onCharge = { chargeMenuShown = true },
            onState = actions.togglePrimaryState,
            onSpoolup = { cyclesMenuShown = true },
            onAdaptation = { cyclesMenuShown = true },
        )
    }
    cell(4) {
        ChargeMenu(chargeMenuShown, slotGroup, module) { chargeMenuShown = false }
    }
    cell(3) {
        CyclesMenu(cyclesMenuShown, module, actions) { cyclesMenuShown = false }
    }
}

/**
 * The menu choosing how many cycles [module] has spooled up or adapted for, their maximum first,
 * while [shown]. Spooling up takes the cycles until the bonus per cycle reaches the maximum one;
 * a reactive hardener shifts its whole resistance within 10.
 */
@Composable
private fun CyclesMenu(shown: Boolean, module: Module, actions: ModuleSlotActions, close: () -> Unit) {
    CursorDropdownMenu(shown, onDismissRequest = close) {
        val maxBonus = module.spoolupCyclesProperty?.doubleValue
        val perCycle = module.propertyOrNull(module.fit.attributes.damageMultiplierBonusPerCycle)?.doubleValue
        val count = if (maxBonus == null) 10 else if (perCycle == null || perCycle <= 0) 0 else ceil(maxBonus / perCycle).toInt()
        for (cycles in listOf(null) + (0..count)) {
            MenuItem(cycles?.let { "$it cycle${if (it == 1) "" else "s"}" } ?: "Maximum", onCloseMenu = close) {
                if (maxBonus != null)
                    actions.setSpoolupCycles(module, cycles?.let { SpoolupCycles.Number(it.toDouble()) } ?: SpoolupCycles.Maximum)
                else
                    actions.setAdaptationCycles(module, cycles?.let { AdaptationCycles.Number(it) } ?: AdaptationCycles.Maximum)
            }
        }
    }
}

/**
 * The menu choosing the charge of the modules of [slotGroup], while [shown].
 */
@Composable
private fun ChargeMenu(shown: Boolean, slotGroup: ModuleSlotGroup, module: Module, close: () -> Unit) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    CursorDropdownMenu(shown, onDismissRequest = close) {
        val charges = remember(module.type) { IxlavikContext.eveData.chargesForModule(module.type).sortedBy { it.name } }
        for (chargeType in listOf(null) + charges) {
            MenuItem(chargeType?.name ?: "No Charge", onCloseMenu = close) {
                undoRedoQueue.performAndAppendIfNotNull(setChargeAction(slotGroup.fit, slotGroup, chargeType))
            }
        }
    }
}

/**
 * The content of a row with a fitted module; [count] is the number of modules in its group.
 */
internal val ModuleSlotContent = object : ModuleSlotContentProvider {
    @Composable
    override fun GridScope.GridRowScope.content(
        module: Module,
        count: Int?,
        carousel: Carousel<ModuleType>,
        onRemove: () -> Unit,
        onCharge: () -> Unit,
        onState: () -> Unit,
        onSpoolup: () -> Unit,
        onAdaptation: () -> Unit,
    ) {
        cell(0) {
            ModuleStateIcon(module.state, Modifier.onMousePress { onState() })
        }
        cell(1) {
            TypeIconCellContent(module)
        }
        cell(2, modifier = Modifier.onMousePress(MouseButton.Middle, action = onRemove)) {
            CarouselSlotContent(
                carousel,
                module.type,
                Modifier.fillMaxWidth(),
                { type, style -> ModuleNameShortenings.getOrNull(style)?.let { moduleSlotText(type, count, it) } },
            )
        }
        val cyclesIcon = when {
            module.spoolupCycles != null -> `ComposableSingletons$Modules_desktopKt`.spoolupCyclesIcon to onSpoolup
            module.adaptationCycles != null -> `ComposableSingletons$Modules_desktopKt`.adaptationCyclesIcon to onAdaptation
            else -> null
        }
        if (cyclesIcon != null) {
            cell(3, modifier = Modifier.onMousePress(action = cyclesIcon.second)) { cyclesIcon.first() }
        }
        if (module.canLoadCharges) {
            cell(4, modifier = Modifier.onMousePress(action = onCharge)) {
                val charge = module.loadedCharge
                if (charge == null)
                    Text("No charge", color = LocalContentColor.current.copy(alpha = 0.5f), maxLines = 1)
                else Row(verticalAlignment = Alignment.CenterVertically) {
                    DefaultSuggestedIconContainer { DefaultSuggestedEveItemTypeIcon(charge.type) }
                    Text(charge.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        cell(5) {
            Text(displayedModuleRange(module).joinToString(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        cell(6) {
            ItemEffectsCell(displayedModuleEffects(module, count))
        }
        PriceCell(module.type, count ?: 1)
    }
}

/**
 * A module's state: an empty circle when offline, a ring when online, a filled circle when
 * active, and a red one when overloaded.
 */
@Composable
private fun ModuleStateIcon(state: Module.State, modifier: Modifier) {
    val color = if (state == Module.State.OVERLOADED) IxlavikTheme.colors.base().errorContent else LocalContentColor.current
    Canvas(modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)) {
        val radius = size.minDimension * 0.4f
        when (state) {
            Module.State.OFFLINE -> drawCircle(color.copy(alpha = 0.4f), radius, style = Stroke(1.dp.toPx()))
            Module.State.ONLINE -> drawCircle(color, radius, style = Stroke(2.dp.toPx()))
            else -> drawCircle(color, radius, Offset(size.width / 2, size.height / 2))
        }
    }
}

/**
 * The row a dragged slot shows under the mouse.
 */
@Composable
fun GridScope.DraggedItemSlotRepresentation(text: String) {
    row(rowIndex = -1) {
        cell(2, spanColumns = 3) {
            Text(text, maxLines = 1, color = IxlavikTheme.colors.base().primary)
        }
    }
}

/**
 * The module types [moduleType] can be switched to in turn: its variants that go into the same
 * rack and are legal in the active tournament, by meta level.
 */
@Composable
internal fun rememberModuleCarousel(moduleType: ModuleType, tournamentRules: TournamentRules?): Carousel<ModuleType> =
    rememberVariantCarousel(moduleType, tournamentRules) { it.slotType == moduleType.slotType && isModuleLegal(tournamentRules, it) }

/**
 * The text a module is copied to the clipboard as: its type's name, and its charge's.
 */
private fun Module.clipboardText(): String = listOfNotNull(type.name, loadedCharge?.type?.name).joinToString(", ")

/**
 * The module of the [slotType] rack [text] (as [clipboardText] makes it) names; null when none.
 */
private fun eve.data.EveData.moduleFromClipboardText(text: String, slotType: ModuleSlotType): ModuleType? =
    (typeOrNull(text.substringBefore(',').trim()) as? ModuleType)?.takeIf { it.slotType == slotType }

/**
 * The selector of the module for [slotGroup]: the rack's modules legal in the active tournament,
 * with the slot's variants when nothing is typed, each shown with what fitting it would do.
 */
private fun moduleSelectorProvider(slotGroup: ModuleSlotGroup, actions: ModuleSlotActions) = object : ModuleSelectorProvider {
    @Composable
    override fun GridScope.GridRowScope.content(carousel: Carousel<ModuleType>?, onSelect: (ModuleType) -> Unit, onDismiss: () -> Unit) {
        val fit = slotGroup.fit
        val slotType = slotGroup.slotType
        val tournamentRules = IxlavikContext.tournaments.activeRules
        val autoSuggest = remember(slotType, carousel, tournamentRules) {
            val rackModules = IxlavikContext.autoSuggest.moduleTypes(slotType).filterResults { isModuleLegal(tournamentRules, it) }
            if (carousel == null) rackModules else rackModules.onEmptyQueryReturn { carousel.items }
        }
        val groupWeapons = LocalModuleSlotGroupsState.current.groupWeapons
        SelectorRow(
            onItemSelected = onSelect,
            onEditingCancelled = onDismiss,
            autoSuggest = autoSuggest,
            nameOfSuggestion = ModuleType::name,
            placeholderText = "${slotType.slotName} slot module name",
            marketGroups = listOf(IxlavikContext.eveData.marketGroups.shipEquipment),
            marketTreeFilter = { it is ModuleType && it.slotType == slotType && isModuleLegal(tournamentRules, it) },
            suggestedItemContent = { moduleType, _, _ ->
                val suggestedSlotGroup = updatedSlotGroupWhenFittingModule(fit, moduleType, slotGroup, groupWeapons)
                DefaultSuggestedIconContainer { DefaultSuggestedEveItemTypeIcon(moduleType) }
                SuggestedModuleText(fit, moduleType, suggestedSlotGroup, Modifier.weight(1f))
                val info = suggestedItemInfo(fit, moduleType, slotGroup, suggestedSlotGroup) {
                    computeSuggestedModuleInfo(slotGroup, moduleType, suggestedSlotGroup)
                }
                SuggestedItemColumnText(info?.resourceNeeds?.text(), fitEditorColumnWidth(4))
                SuggestedItemColumnText(info?.range, fitEditorColumnWidth(5))
                val cannotFitReason = actions.cannotFitReason(moduleType)
                CompositionLocalProvider(LocalContentColor provides if (cannotFitReason != null) IxlavikTheme.colors.base().errorContent else LocalContentColor.current) {
                    SuggestedItemColumnText(cannotFitReason ?: info?.effect, fitEditorColumnWidth(6))
                }
                if (IxlavikContext.settings.prices.showInFitEditor)
                    ItemPrice(moduleType, suggestedSlotGroup.slotCount, TextAlign.End, Modifier.width(fitEditorColumnWidth(PriceColumn)))
            },
        )
    }
}

private val ModuleSlotGroup.slotCount get() = slotCountOrNull ?: 1

/** The needs as shown in a suggestion: calibration for rigs, else CPU and power. */
private fun ModuleResourceNeeds.text(): String =
    if (calibration != null) "$calibration calibration"
    else listOfNotNull(cpu?.let { "%.1f tf".format(it) }, power?.let { "%.1f MW".format(it) }).joinToString("  ")
