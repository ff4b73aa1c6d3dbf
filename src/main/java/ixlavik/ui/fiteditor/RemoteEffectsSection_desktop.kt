/*
 * The fit editor's remote effects (a section per kind: command, hostile, friendly) and incoming
 * damage: a row per fit, module, drone group or damage source acting on the fit, and a row adding
 * one. Each can be disabled, replaced or removed, through the undo/redo queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow.Companion.Ellipsis
import compose.input.onMousePress
import compose.widgets.*
import eve.data.*
import eve.data.types.*
import ixlavik.*
import ixlavik.fits.*
import ixlavik.fitting.*
import ixlavik.fitting.items.*
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effects.*
import ixlavik.ui.widgets.*
import ixlavik.utils.*

private typealias EditorAction = UndoRedoAction<FitEditorUndoRedoContext>

/** A fit, module or drone group picked to act on a fit. */
sealed interface RemoteEffectSelection {
    // Holds a handle, not a loaded fit, because the fit candidates offered in
    // RemoteEffectSelectorRow are handles of the other fits.
    class Fit(val fitHandle: FitHandle) : RemoteEffectSelection
    class Module(val moduleType: ModuleType) : RemoteEffectSelection
    // The amount is the number typed before the drone's name (amountAndQuery), or 1 when none is
    // typed.
    class Drone(val droneType: DroneType, val amount: Int) : RemoteEffectSelection
}

/**
 * Thrown by addModuleEffectAction before any action is built. ModuleEffectRow catches it and shows
 * the limit message for [slotType] instead of editing.
 */
class NoRoomForModuleEffectException(val slotType: ModuleSlotType) : Exception("No room for ${slotType.slotName} module effects")

/** A kind of remote effects: its section's [title] and the effect set it edits. */
class RemoteEffectFitActions(
    val title: String,
    val effectSet: (Fit) -> Fit.RemoteEffects.EffectSet,
    private val addEffect: FittingEngine.ModificationScope.(Fit, source: Fit, index: Int) -> RemoteEffect,
    private val removeEffect: FittingEngine.ModificationScope.(Fit, RemoteEffect) -> Unit,
) {
    /**
     * The effects lambda re-reads effectSet(fit) each time the action runs, so [index] is resolved
     * against the set as it is then. With remove = true, performing deletes the effect at [index],
     * and reverting re-adds [source] there with its former enabled state.
     */
    fun effectAction(fit: Fit, source: Fit, index: Int, remove: Boolean = false, enabled: Boolean = true) =
        effectListAction({ effectSet(fit).allExcludingAuxiliary }, index, remove, enabled, { removeEffect(fit, it) }) { addEffect(fit, source, it) }

    /**
     * The index is the set's current size, so the effect is appended. It is computed inside the
     * withFitOf lambda, so it is taken when the action is first performed, not when it is built.
     */
    fun addRemoteEffectAction(fit: Fit, fitHandle: FitHandle): FitEditingAction =
        withFitOf(fitHandle) { effectAction(fit, it, effectSet(fit).allExcludingAuxiliary.size) }

    /**
     * One entry per kind, in section order: command, hostile, friendly. Each pairs its set
     * selector with the matching add and remove calls of the fit.
     */
    companion object {
        val All = listOf(
            RemoteEffectFitActions("Command Effects", { it.remoteEffects.command }, { f, s, i -> f.addCommandEffect(s, i) }) { f, e -> f.removeCommandEffect(e) },
            RemoteEffectFitActions("Hostile Effects", { it.remoteEffects.hostile }, { f, s, i -> f.addHostileEffect(s, i) }) { f, e -> f.removeHostileEffect(e) },
            RemoteEffectFitActions("Friendly Effects", { it.remoteEffects.friendly }, { f, s, i -> f.addFriendlyEffect(s, i) }) { f, e -> f.removeFriendlyEffect(e) },
        )
    }
}

/** Adds at [index] of [effects] the effect [add] makes (disabled unless [enabled]); with [remove], removes it. */
private fun <E : FitItemWithEnabledState> effectListAction(
    effects: () -> List<E>, index: Int, remove: Boolean, enabled: Boolean,
    delete: FittingEngine.ModificationScope.(E) -> Unit, add: FittingEngine.ModificationScope.(Int) -> E?,
): FitEditingAction = object : FitEditingAction {
    // Adding may yield null, meaning nothing was added, and then no enabled state is set. Removing
    // looks up effects()[index] at call time rather than holding on to an item, so it finds
    // whatever item sits at [index] after earlier undos and redos.
    fun FittingEngine.ModificationScope.edit(adding: Boolean) {
        if (adding) add(index)?.let { if (!enabled) it.setEnabled(false) } else delete(effects()[index])
    }

    // One builder serves both directions. With remove = false, perform adds and revert deletes;
    // with remove = true, it is the other way round.
    override fun FittingEngine.ModificationScope.performEdit() = edit(!remove)
    override fun FittingEngine.ModificationScope.revertEdit() = edit(remove)
}

/**
 * The enabled value is read once, when the action is built, and the change goes from it to its
 * opposite. The setter re-reads effects()[index] on each run, so it acts on the item at that
 * position at that time.
 */
private fun <E : FitItemWithEnabledState> toggleEnabledAction(effects: () -> List<E>, index: Int) =
    effects()[index].enabled.let { changeAction(it, !it) { enabled -> effects()[index].setEnabled(enabled) } }

/** The action [make] builds for [handle]'s fit, loaded (which suspends) when first performed. */
private fun withFitOf(handle: FitHandle, make: (Fit) -> FitEditingAction) = object : FitEditingAction {
    // Null until the first perform. After that it is reused, so a redo performs the same action
    // and the fit is loaded only once.
    private var action: FitEditingAction? = null

    // Loading the fit through engineFitOf happens here, inside the suspending perform, rather than
    // when the action is made.
    override suspend fun perform(ctx: FitEditorUndoRedoContext) =
        (action ?: make(IxlavikContext.fits.engineFitOf(handle)).also { action = it }).perform(ctx)

    // Reverting uses the action built by the first perform, so perform must have run first.
    override suspend fun revert(ctx: FitEditorUndoRedoContext) = action!!.revert(ctx)
}

/** Adds a module effect of [moduleType] on [fit], in the place of [replaced] if given; throws [NoRoomForModuleEffectException]. */
fun EveData.addModuleEffectAction(fit: Fit, moduleType: ModuleType, replaced: ModuleEffect? = null): EditorAction {
    val effects = fit.remoteEffects
    // A type with a hostile target effect counts against the hostile set; any other type counts
    // against the friendly set.
    if ((if (moduleType.hasTargetEffect(hostile = true)) effects.hostile else effects.friendly).isFullFor(moduleType, replaced))
        throw NoRoomForModuleEffectException(moduleType.slotType)
    // The new module's charge comes from preloadedChargeWhenReplacingModule, which is given the
    // replaced effect's module when there is one.
    val charge = preloadedChargeWhenReplacingModule(fit, moduleType, replaced?.module)
    // A replacement takes the replaced effect's index in allModule. That index is read before the
    // removal, and the removal then frees it, so the new effect lands where the old one was.
    // Without a replaced effect, the new one is appended.
    val add = moduleEffectAction(fit, replaced?.let(effects.allModule::indexOf) ?: effects.allModule.size, moduleType, charge, defaultState(moduleType))
    // Removing the replaced effect and adding the new one are combined into a single action, so
    // undo restores the old effect in one step.
    return replaced?.let { removeModuleEffectAction(fit, it).undoRedoTogether(add) } ?: add
}

/**
 * Counts this set's module effects in the same slot type as [type], leaving out [replaced]. For
 * example, with the limit at N, a set holding N effects of that slot type, one of them the
 * replaced effect, counts N − 1 and so still has room.
 */
private fun Fit.RemoteEffects.EffectSet.isFullFor(type: ModuleType, replaced: ModuleEffect? = null) =
    module.count { it != replaced && it.module.type.slotType == type.slotType } >= FittingEngine.AUXILIARY_SLOTS_PER_RACK

/**
 * [index] points into allModule, which spans every set. On adding, the charge is loaded first and
 * the state is set after it.
 */
private fun moduleEffectAction(fit: Fit, index: Int, type: ModuleType, charge: ChargeType?, state: Module.State, remove: Boolean = false, enabled: Boolean = true) =
    effectListAction({ fit.remoteEffects.allModule }, index, remove, enabled, { fit.removeModuleEffect(it) }) { i ->
        fit.addModuleEffect(type, i)?.also { effect ->
            charge?.let { effect.module.setCharge(it) }
            effect.module.setState(state)
        }
    }

/**
 * The type, charge, state and enabled flag are captured when the action is built. Undoing the
 * removal therefore re-adds an equal effect at the same index of allModule.
 */
internal fun removeModuleEffectAction(fit: Fit, effect: ModuleEffect) = with(effect.module) {
    moduleEffectAction(fit, fit.remoteEffects.allModule.indexOf(effect), type, loadedCharge?.type, state, remove = true, effect.enabled)
}

/**
 * Appended at the end of allDrone, enabled.
 */
fun addDroneEffectAction(fit: Fit, droneType: DroneType, amount: Int) =
    droneEffectAction(fit, fit.remoteEffects.allDrone.size, droneType, amount, remove = false, enabled = true)

private fun droneEffectAction(fit: Fit, index: Int, type: DroneType, amount: Int, remove: Boolean, enabled: Boolean) =
    effectListAction({ fit.remoteEffects.allDrone }, index, remove, enabled, { fit.removeDroneEffect(it) }) { fit.addDroneEffect(type, amount, it) }

/** What a module effect of [moduleType] would do, in the place of the one at [moduleEffectIndex] of the set. */
suspend fun TempFittingScopeProvider.computeSuggestedModuleEffectInfo(
    fit: Fit, moduleType: ModuleType, moduleEffectIndex: Int?, effectSetSelector: (Fit) -> Fit.RemoteEffects.EffectSet,
): SuggestedItemInfo {
    // Only a new effect (null index) needs room in the set. A replacement removes the effect at
    // the given index first, so it frees its own place.
    if (moduleEffectIndex == null && effectSetSelector(fit).isFullFor(moduleType)) return SuggestedItemInfo("No room")
    // The edit is made on a copy of the fit, so the computed info leaves the edited fit unchanged.
    return withEditedFitCopy({ copy ->
        moduleEffectIndex?.let { copy.removeModuleEffect(effectSetSelector(copy).module[it]) }
        // Added without an index, so the second lambda reads the new effect back as the last of
        // allModule.
        copy.addModuleEffect(moduleType)
    }) { copy ->
        copy.remoteEffects.allModule.last().module.let { SuggestedItemInfo(suggestedItemText(displayedModuleEffects(it)), displayedModuleRange(it).firstOrNull()) }
    }
}

/** What [amount] drones of [droneType] would do, in the place of the one at [droneEffectIndex] of the set. */
suspend fun TempFittingScopeProvider.computeSuggestedDroneEffectInfo(
    droneType: DroneType, amount: Int, droneEffectIndex: Int?, effectSetSelector: (Fit) -> Fit.RemoteEffects.EffectSet,
): SuggestedItemInfo = withEditedFitCopy({ copy ->
    droneEffectIndex?.let { copy.removeDroneEffect(effectSetSelector(copy).drone[it]) }
    // Likewise read back as the last of allDrone.
    copy.addDroneEffect(droneType, amount)
}) { copy ->
    SuggestedItemInfo(suggestedItemText(copy.remoteEffects.allDrone.last().droneGroup.displayedEffects()))
}

/**
 * Shows damage per second, and repair per second across the whole group. For example, a shield
 * bonus of 20 per cycle, 5 drones and a 5000 ms cycle give 20 × 5 × 1000 / 5000 = 20 HP/s.
 */
private fun DroneGroup.displayedEffects(): List<String> {
    // The shield bonus is taken when the drones have it, and the armor repair amount otherwise.
    val repaired = propertyOrNull(fit.attributes.shieldBonus) ?: propertyOrNull(fit.attributes.armorDamageAmount)
    // Without a positive cycle duration, nothing is shown; this also keeps the division below from
    // using zero.
    val durationMillis = activationDuration?.doubleValue?.takeIf { it > 0 } ?: return emptyList()
    return listOfNotNull(dpsPattern?.totalDamage?.asDps(), repaired?.let { (it.doubleValue * size * 1000 / durationMillis).asHitpointsPerSecond() })
}

/**
 * The type whose icon stands for an item. A handle is resolved through its ship type id; damage
 * types have none and give null.
 */
private fun typeOf(item: Any): EveItemType? = when (item) {
    is FitHandle -> IxlavikContext.eveData.shipTypeOrNull(item.shipTypeId)
    is Fit -> item.ship.type
    else -> item as? EveItemType
}

/**
 * A loaded fit without a handle is named after its ship type.
 */
private fun nameOf(item: Any): String = when (item) {
    is FitHandle -> item.name
    is Fit -> IxlavikContext.fits.handleOf(item)?.name ?: item.ship.type.name
    is EveItemType -> item.name
    is DamageType -> "${item.displayName} damage"
    else -> item.toString()
}

/**
 * The edited fit's own handle is left out, so a fit is never offered as a source of effects on
 * itself.
 */
private fun fitHandlesOtherThan(fit: Fit) = IxlavikContext.fits.let { fits -> fits.handles.filter { it != fits.handleOf(fit) } }

/** The amount a query starts with ("5x Hobgoblin"; else 1), and the rest of it. */
private fun amountAndQuery(query: String): Pair<Int, String> =
    Regex("""^\s*(\d+)\s*x?\s+(.*)""").find(query)?.destructured?.let { (n, rest) -> n.toIntOrNull()?.let { it to rest } } ?: (1 to query)

@Composable
private fun RowScope.SuggestionContent(type: EveItemType?, name: String, info: SuggestedItemInfo?) {
    // Icon, then the name filling the free width, then range in column 5 and effect in column 6,
    // matching the effect rows below.
    DefaultSuggestedIconContainer { type?.let { DefaultSuggestedEveItemTypeIcon(it) } }
    Text(name, Modifier.weight(1f), maxLines = 1, overflow = Ellipsis)
    SuggestedItemColumnText(info?.range, fitEditorColumnWidth(5))
    SuggestedItemColumnText(info?.effect, fitEditorColumnWidth(6))
}

/** Picks the module of a module effect, with what [computeInfo] says it would do. */
@Composable
fun GridScope.GridRowScope.AffectingModuleSelectorRow(
    carousel: Carousel<ModuleType>,
    computeInfo: suspend TempFittingScopeProvider.(ModuleType) -> SuggestedItemInfo,
    onModuleSelected: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) = ItemSelectorRow(
    onModuleSelected,
    onEditingCancelled,
    remember(carousel) { IxlavikContext.autoSuggest.moduleTypes.filterResults { it.hasTargetEffect(true) || it.hasTargetEffect(false) }.onEmptyQueryReturn { carousel.items } },
    { type, name, _ -> SuggestionContent(type, name, suggestedItemInfo(LocalFit.current, type) { computeInfo(type) }) },
    "Module name",
)

/** Picks one of [candidates], after the amount typed before it ("5x Hobgoblin I"), with what [info] says it would do. */
@Composable
private fun GridScope.GridRowScope.AmountAndItemSelectorRow(
    candidates: List<Any>, placeholderText: String, onSelected: (Int, Any) -> Unit, done: () -> Unit,
    info: @Composable (Int, Any) -> SuggestedItemInfo? = { _, _ -> null },
) = SelectorRow<Pair<Int, Any>>(
    { (amount, item) -> onSelected(amount, item); done() },
    done,
    autoSuggest = { query -> amountAndQuery(query).let { (amount, text) -> matchByName(text, candidates, ::nameOf).map { amount to it } } },
    nameOfSuggestion = { (amount, item) -> amountText(amount.toDouble(), item) },
    suggestedItemContent = { (amount, item), name, _ -> SuggestionContent(typeOf(item), name, info(amount, item)) },
    placeholderText = placeholderText,
)

/**
 * Damage types show their amount with at most one decimal. Other items show just the name for an
 * amount of 1, and otherwise the whole number: 3.0 drones become "3 × " and the name.
 */
private fun amountText(amount: Double, item: Any) = when {
    item is DamageType -> "${amount.toDecimalWithPrecisionAtMost(1)} ${nameOf(item)}"
    amount == 1.0 -> nameOf(item)
    else -> "${amount.toInt()} × ${nameOf(item)}"
}

@Composable
private fun GridScope.GridRowScope.RemoteEffectSelectorRow(fit: Fit, actions: RemoteEffectFitActions, replaced: EditorAction?, done: () -> Unit) {
    // When the set has no hostile flag, no module or drone type passes the filter below, so only
    // fits are offered; the placeholder text follows the same choice.
    val hostile = actions.effectSet(fit).hostile
    val queue = LocalFitEditorUndoRedoQueue.current
    val handler = RemoteEffectSelectionHandler(queue, actions, fit, LocalStandardDialogs.current)
    val eveData = IxlavikContext.eveData
    // The candidate list is remembered per fit and hostile flag, because filtering every module
    // and drone type is costly.
    AmountAndItemSelectorRow(
        remember(fit, hostile) { fitHandlesOtherThan(fit) + (eveData.moduleTypes + eveData.droneTypes).filter { hostile != null && it.hasTargetEffect(hostile) } },
        if (hostile == null) "Fit name" else "Fit, module or drone name (\"5x Hobgoblin I\" for 5 drones)",
        { amount, item ->
            // Asked for at once, the two join one undo step
            queue.performAndAppendIfNotNull(replaced)
            // Candidates are only fit handles, module types and drone types, so anything that is
            // neither a module nor a drone type is a handle.
            handler(
                when (item) {
                    is ModuleType -> RemoteEffectSelection.Module(item)
                    is DroneType -> RemoteEffectSelection.Drone(item, amount)
                    else -> RemoteEffectSelection.Fit(item as FitHandle)
                }
            )
        },
        done,
    ) { amount, item ->
        when (item) {
            is ModuleType -> suggestedItemInfo(fit, item, compute = SuggestedModuleInfoLambda(fit, item, actions.effectSet))
            is DroneType -> suggestedItemInfo(fit, item, amount, compute = SuggestedDroneInfoLambda(item, amount, actions.effectSet))
            else -> null
        }
    }
}

/** The row of the effect at [index] of [effects]: its state (clicked to toggle it), icon, [name] and [texts]. */
@Composable
private fun <E : FitItemWithEnabledState> GridScope.EffectRow(
    rowIndex: Int, effects: () -> List<E>, index: Int, type: EveItemType?, name: String, texts: List<String>, remove: EditorAction,
    editingContent: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
) {
    val queue = LocalFitEditorUndoRedoQueue.current
    // Rebuilt on each composition, so the action captures the effect's enabled state as currently
    // shown.
    val toggle = toggleEnabledAction(effects, index)
    CompositionLocalProvider(LocalRowIndex provides rowIndex) {
        SlotRow(contextActions = effectContextActions(queue, remove, toggle), editingContent = editingContent) {
            // A press on the state icon toggles the effect, as its context action does.
            cell(0, modifier = Modifier.onMousePress { queue.performAndAppend(toggle) }) { Icons.ItemEnabledState(effects()[index].enabled) }
            type?.let { cell(1) { DefaultSuggestedEveItemTypeIcon(it) } }
            cell(2, spanColumns = 3) { Text(name, maxLines = 1, overflow = Ellipsis) }
            cell(6) { ItemEffectsCell(texts) }
        }
    }
}

/**
 * Both context actions go through the undo/redo queue, so a clear or a toggle can be undone.
 */
private fun effectContextActions(queue: FitEditorUndoRedoQueue, remove: EditorAction, toggle: EditorAction) =
    listOf(SlotContextAction.clear { queue.performAndAppend(remove) }, SlotContextAction.toggleEnabledState { queue.performAndAppend(toggle) })

@Composable
internal fun GridScope.GridRowScope.ModuleEffectSlotContent(
    module: Module, carousel: Carousel<ModuleType>, remoteEffect: ModuleEffect,
    onRemove: () -> Unit, onCharge: () -> Unit, onState: () -> Unit, onSpoolup: () -> Unit, onAdaptation: () -> Unit,
) = CompositionLocalProvider(LocalContentColor provides LocalContentColor.current.copy(alpha = if (remoteEffect.enabled) 1f else 0.5f)) {
    // Disabled effects are dimmed to half alpha. Null is passed as the second argument of the
    // shared module slot content.
    with(ModuleSlotContent) { content(module, null, carousel, onRemove, onCharge, onState, onSpoolup, onAdaptation) }
}

/** The [actions] kind of effects on [fit]: a title, a row per effect and one adding one; returns the rows used. */
@Composable
fun GridScope.RemoteEffectsSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit, actions: RemoteEffectFitActions): Int {
    val queue = LocalFitEditorUndoRedoQueue.current
    val set = actions.effectSet(fit)
    var rowIndex = firstRowIndex
    // The title uses the section's first row; each later row takes the next index.
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(actions.title))
    // Keying by the effect ties each row's composition state to the effect rather than to its
    // position, so removing an effect does not move state to its neighbour.
    for ((index, effect) in set.allExcludingAuxiliary.withIndex()) key(effect) {
        // The removal is also passed to the selector as the replaced action, so choosing a new
        // source removes this one and adds the new one.
        val remove = actions.effectAction(fit, effect.source, index, remove = true, effect.enabled)
        EffectRow(rowIndex++, { set.allExcludingAuxiliary }, index, typeOf(effect.source), nameOf(effect.source), emptyList(), remove) {
            RemoteEffectSelectorRow(fit, actions, remove, it)
        }
    }
    for ((index, effect) in set.module.withIndex()) key(effect) {
        ModuleEffectRow(rowIndex++, fit, actions, index, effect)
    }
    for (effect in set.drone) key(effect) {
        val group = effect.droneGroup
        // Drone actions index into allDrone, which spans every set, while this loop walks only
        // this set's drones; hence the lookup.
        val index = fit.remoteEffects.allDrone.indexOf(effect)
        val remove = droneEffectAction(fit, index, group.type, group.size, remove = true, effect.enabled)
        EffectRow(rowIndex++, { fit.remoteEffects.allDrone }, index, group.type, amountText(group.size.toDouble(), group.type), group.displayedEffects(), remove) {
            RemoteEffectSelectorRow(fit, actions, remove, it)
        }
    }
    // The last row adds an effect. Its label drops the trailing "s" of the title, so "Command
    // Effects" becomes "Add command effect".
    CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
        SlotRow(editingContent = { RemoteEffectSelectorRow(fit, actions, null, it) }) {
            EmptyRowContent("Add ${actions.title.lowercase().removeSuffix("s")}")
        }
    }
    // Counts the title, one row per effect and the adding row. For example, 2 fit effects, 1
    // module effect and no drones give 5.
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.ModuleEffectRow(rowIndex: Int, fit: Fit, actions: RemoteEffectFitActions, index: Int, effect: ModuleEffect) {
    val set = actions.effectSet(fit)
    val queue = LocalFitEditorUndoRedoQueue.current
    val module = effect.module
    // Remembered per module and built from the module's own fit and rack index, so the shared
    // module row can show the effect's module.
    val slot = remember(module) { SingleModuleSlot(module.fit, module.type.slotType, module.indexInRack()) }
    val carousel = rememberModuleCarousel(module.type, IxlavikContext.tournaments.activeRules)
    val remove = removeModuleEffectAction(fit, effect)
    // Built only when a type is chosen, and it may throw NoRoomForModuleEffectException at that
    // point.
    val replace = { type: ModuleType -> IxlavikContext.eveData.addModuleEffectAction(fit, type, effect) }
    // [index] counts within set.module, the list this toggle reads.
    val toggle = toggleEnabledAction({ set.module }, index)
    CompositionLocalProvider(LocalRowIndex provides rowIndex) {
        SlotRow(
            contextActions = effectContextActions(queue, remove, toggle),
            keyShortcuts = Modifier.carouselShortcuts(carousel, module.type) { queue.performAndAppend(replace(it).withDesktopCarouselAnimation(true)) },
            editingContent = { done ->
                val showLimitReached = AuxModuleLimitReachedMessageFunction(LocalStandardDialogs.current)
                with(remember(fit, index, actions) { ModuleEffectSelectorProvider(fit, index, actions.effectSet) }) {
                    // When there is no room, the limit message is shown and nothing is appended.
                    // The editor closes through done() either way.
                    content(carousel, { type ->
                        try {
                            queue.performAndAppend(replace(type))
                        } catch (e: NoRoomForModuleEffectException) {
                            showLimitReached(e.slotType)
                        }
                        done()
                    }, done)
                }
            },
        ) {
            ModuleContent(ModuleEffectSlotContentProvider(effect), slot, module, carousel, rememberModuleSlotActions(module.fit, slot, false, null)) {
                queue.performAndAppend(remove)
            }
        }
    }
}

/** Adds [amount] of [source] (fit or its handle, charge, drone type, or damage type) at [index] of [fit]'s incoming damage; with [remove], removes it. */
fun damageEffectAction(fit: Fit, amount: Double, source: Any, index: Int, remove: Boolean = false, enabled: Boolean = true): FitEditingAction =
    if (source is FitHandle) withFitOf(source) { damageEffectAction(fit, amount, it, index, remove, enabled) }
    else effectListAction({ fit.incomingDamage.effects }, index, remove, enabled, { fit.removeDamageEffect(it) }) { i ->
        when (source) {
            is Fit -> fit.addDamageEffect(amount.toInt(), source, i)
            is ChargeType -> fit.addDamageEffect(amount.toInt(), source, i)
            is DroneType -> fit.addDamageEffect(amount.toInt(), source, i)
            else -> fit.addDamageEffect(source as DamageType, amount, i)
        }
    }

/**
 * Recovers the amount and source that damageEffectAction takes, so a removal can be undone by
 * re-adding them. Drone damage uses the group's size as its amount.
 */
private val DamageEffect.amountAndSource: Pair<Double, Any>
    get() = when (this) {
        is DamageEffect.Fit -> amount.toDouble() to source
        is DamageEffect.Ammo -> amount.toDouble() to chargeType
        is DamageEffect.Drone -> droneGroup.size.toDouble() to droneGroup.type
        is DamageEffect.ExactType -> damage to damageType
    }

/**
 * A type deals damage when any damage attribute is positive; a missing attribute counts as 0.
 */
private fun EveItemType.dealsDamage() = IxlavikContext.eveData.attributes.damage.any { (attributeValues.getOrNull(it) ?: 0.0) > 0 }

@Composable
private fun GridScope.GridRowScope.DamageSelectorRow(fit: Fit, replaced: FitEditingAction?, done: () -> Unit) {
    val queue = LocalFitEditorUndoRedoQueue.current
    val eveData = IxlavikContext.eveData
    // Offers other fits, damaging charges and drones, and the bare damage types.
    AmountAndItemSelectorRow(
        remember(fit) { fitHandlesOtherThan(fit) + (eveData.chargeTypes + eveData.droneTypes).filter { it.dealsDamage() } + DamageType.entries },
        "Fit, ammo, drone or damage type, after its amount (\"3x Scourge Heavy Missile\")",
        { amount, source ->
            queue.performAndAppendIfNotNull(replaced)
            queue.performAndAppend(damageEffectAction(fit, amount.toDouble(), source, fit.incomingDamage.effects.size - (if (replaced == null) 0 else 1)))
        },
        done,
    )
}

/** [fit]'s incoming damage: a title, a row per source and one adding one; returns the rows used. */
@Composable
fun GridScope.IncomingDamageSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val effects = fit.incomingDamage.effects
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Incoming Damage"))
    // Rows follow the title: the effect at index i uses row firstRowIndex + 1 + i.
    for ((index, effect) in effects.withIndex()) key(effect) {
        val (amount, source) = effect.amountAndSource
        val remove = damageEffectAction(fit, amount, source, index, remove = true, effect.enabled)
        val pattern = effect.pattern
        val texts = DamageType.entries.filter { pattern[it] > 0 }.map { "${pattern[it].toDecimalWithPrecisionAtMost(1)} ${it.displayName}" }
        EffectRow(firstRowIndex + 1 + index, { fit.incomingDamage.effects }, index, typeOf(source), amountText(amount, source), texts, remove) {
            // As with remote effects, the removal is passed as the replaced action, so a new
            // choice replaces this source.
            DamageSelectorRow(fit, remove, it)
        }
    }
    // The adding row comes right after the last source row.
    CompositionLocalProvider(LocalRowIndex provides firstRowIndex + 1 + effects.size) {
        SlotRow(
            modifier = Modifier.selectableSlot(SlotSelectionModel.IncomingDamageSlotKey),
            editingContent = { DamageSelectorRow(fit, null, it) },
            slotContent = `ComposableSingletons$IncomingDamageKt`.emptyDamageSlotContent,
        )
    }
    // One row per source plus the title and the adding row. For example, 3 sources use 5 rows.
    return effects.size + 2
}
