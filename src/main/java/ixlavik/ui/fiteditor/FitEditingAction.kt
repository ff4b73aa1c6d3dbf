/*
 * The fit editor's undo and redo: a FitEditingAction is an edit of fits made inside a fitting
 * engine modification, which it can also revert. FitEditorUndoRedoContext holds what performing
 * and reverting need: how to modify the fits (through IxlavikContext.fits.modifyAndSave for the
 * user's fits, or a temporary scope for previews) and the slot selection to move along with an
 * edit. FitEditorUndoRedoQueue performs the editor's edits in its coroutine scope, one after
 * another, and keeps them for undo and redo. rememberSlotActions gives a slot row's actions a
 * SlotActionContext, so they can tell when they have gone stale.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.*
import compose.input.rememberKeyInputGate
import ixlavik.fitting.FittingEngine
import ixlavik.utils.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What the fit editor's actions are performed and reverted with: [modify] runs a block in a
 * modification of the edited fits, and [selectionModel], when there is one, is the editor's slot
 * selection, which some edits move.
 */
class FitEditorUndoRedoContext(
    val modify: suspend (FittingEngine.ModificationScope.() -> Unit) -> Unit,
    val selectionModel: SlotSelectionModel?,
) {

    /**
     * Set by [TriggerDesktopCarouselAnimation] when the edit just made came from a carousel, so
     * the carousel showing the changed item animates the change; the carousel clears it.
     */
    internal var carouselAnimationRequested = false
}

/**
 * An edit of fits that can be undone. An action overrides either the plain forms, or, when it
 * needs the [FitEditorUndoRedoContext], the forms with the context.
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {

    fun FittingEngine.ModificationScope.performEdit(): Unit =
        throw UnsupportedOperationException("${this@FitEditingAction} is performed only with a context")

    fun FittingEngine.ModificationScope.revertEdit(): Unit =
        throw UnsupportedOperationException("${this@FitEditingAction} is reverted only with a context")

    context(ctx: FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEditWithContext() = performEdit()

    context(ctx: FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEditWithContext() = revertEdit()

    override suspend fun perform(ctx: FitEditorUndoRedoContext) = ctx.modify { with(ctx) { performEditWithContext() } }

    override suspend fun revert(ctx: FitEditorUndoRedoContext) = ctx.modify { with(ctx) { revertEditWithContext() } }
}

/**
 * The action setting something from [old] to [new] through [set]; reverting sets [old] back.
 */
fun <T> changeAction(old: T, new: T, set: FittingEngine.ModificationScope.(T) -> Unit) = object : FitEditingAction {
    override fun FittingEngine.ModificationScope.performEdit() = set(new)
    override fun FittingEngine.ModificationScope.revertEdit() = set(old)
}

/**
 * Performs [action] as part of this modification; nothing when it is null.
 */
fun FittingEngine.ModificationScope.performEdit(action: FitEditingAction?) {
    if (action != null) with(action) { performEdit() }
}

/**
 * Performs [action], with the context, as part of this modification.
 */
context(ctx: FitEditorUndoRedoContext)
fun FittingEngine.ModificationScope.performEditWithContext(action: FitEditingAction) = with(action) { performEditWithContext() }

/**
 * Reverts [action], with the context, as part of this modification.
 */
context(ctx: FitEditorUndoRedoContext)
fun FittingEngine.ModificationScope.revertEditWithContext(action: FitEditingAction) = with(action) { revertEditWithContext() }

/**
 * The fit editor's undo/redo queue. Its functions return at once: the actions are performed, and
 * undone or redone, in [coroutineScope], one at a time in the order they were asked for.
 */
class FitEditorUndoRedoQueue(
    val context: FitEditorUndoRedoContext,
    private val coroutineScope: CoroutineScope,
) {

    private val queue = UndoRedoQueue(context)

    private val mutex = Mutex()

    // Actions asked to be performed and appended, not yet done
    private var pendingAppendCount = 0

    private fun enqueue(isAppend: Boolean = false, block: suspend UndoRedoQueue<FitEditorUndoRedoContext>.() -> Unit) {
        if (isAppend) pendingAppendCount++
        coroutineScope.launch {
            try {
                mutex.withLock { queue.block() }
            } finally {
                if (isAppend) pendingAppendCount--
            }
        }
    }

    /**
     * Performs [action] and appends it to the queue. With [concatenateCommands], an action asked
     * for while the previous one is still waiting to be done (edits coming faster than the fits
     * are recalculated, such as a held key stepping through a carousel) joins the previous one's
     * undo step, so one undo reverts the burst. Callers pass false for edits each of which must
     * stay its own step, such as moving a slot.
     */
    fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>, concatenateCommands: Boolean = true) {
        val concatenate = concatenateCommands && pendingAppendCount > 0
        enqueue(isAppend = true) { performAndAppend(action, concatenate) }
    }

    /**
     * Performs and appends [action] when it is not null.
     */
    fun performAndAppendIfNotNull(action: UndoRedoAction<FitEditorUndoRedoContext>?) {
        if (action != null) performAndAppend(action)
    }

    /**
     * Performs the actions [block] appends, in order, as one undo step.
     */
    fun performAndAppendComposite(block: CompositeScope.() -> Unit) {
        val actions = CompositeScope().apply(block).actions
        if (actions.isNotEmpty()) performAndAppend(actions.groupUndoRedoActions())
    }

    /**
     * Gathers the actions of a composite undo step.
     */
    class CompositeScope internal constructor() {
        internal val actions = mutableListOf<UndoRedoAction<FitEditorUndoRedoContext>>()

        fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>) {
            actions.add(action)
        }
    }

    /** Reverts the last undo step, if any. */
    fun undo() = enqueue { undoRedoKeyShortcutUndo(this) }

    /** Performs the last undone step again, if any. */
    fun redo() = enqueue { undoRedoKeyShortcutRedo(this) }
}

val LocalFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo/redo queue provided") }

/**
 * The actions [block] makes for a slot row, made again when any of [keys] changes. The block's
 * SlotActionContext (given both as receiver and as argument) tells the actions when they have gone
 * stale: an action that changes which item the row shows marks them stale, and they stay so until
 * the row has been recomposed with actions for the new state.
 */
@Composable
fun <T> rememberSlotActions(vararg keys: Any?, block: SlotActionContext.(SlotActionContext) -> T): T {
    val gate = rememberKeyInputGate()
    return remember(gate, *keys) {
        val context = SlotActionContext(gate)
        context.block(context)
    }
}
