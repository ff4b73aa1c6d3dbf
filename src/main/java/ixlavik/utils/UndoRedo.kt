/*
 * Undo and redo: an UndoRedoAction can be performed and reverted in some context; actions can be
 * joined into one, and an UndoRedoQueue performs actions, keeps them, and undoes and redoes them
 * in order.
 */
package ixlavik.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * An action that can be performed and reverted in a context of type [C].
 */
interface UndoRedoAction<in C> {
    suspend fun perform(ctx: C)
    suspend fun revert(ctx: C)
}

/**
 * The non-null [actions] as one action: performed in order, reverted in reverse order.
 */
fun <C> undoRedoTogether(vararg actions: UndoRedoAction<C>?): UndoRedoAction<C> = actions.filterNotNull().groupUndoRedoActions()

/**
 * This action followed by the non-null [others], as one action.
 */
fun <C> UndoRedoAction<C>.undoRedoTogether(vararg others: UndoRedoAction<C>?): UndoRedoAction<C> =
    (listOf(this) + others.filterNotNull()).groupUndoRedoActions()

/**
 * These actions as one action: performed in order, reverted in reverse order.
 */
fun <C> List<UndoRedoAction<C>>.groupUndoRedoActions(): UndoRedoAction<C> = singleOrNull() ?: object : UndoRedoAction<C> {
    override suspend fun perform(ctx: C) = forEach { it.perform(ctx) }
    override suspend fun revert(ctx: C) = asReversed().forEach { it.revert(ctx) }
}

/**
 * Performs actions and keeps them so they can be undone, and undone actions redone, in order.
 * Performing a new action forgets the undone ones.
 */
open class UndoRedoQueue<C>(private val context: C) {

    private var done by mutableStateOf(emptyList<UndoRedoAction<C>>())
    private var undone by mutableStateOf(emptyList<UndoRedoAction<C>>())

    val canUndo: Boolean get() = done.isNotEmpty()
    val canRedo: Boolean get() = undone.isNotEmpty()

    /**
     * Performs [action] and appends it; with [concatenate], it is joined to the last action
     * appended, so they are undone together.
     */
    suspend fun performAndAppend(action: UndoRedoAction<C>, concatenate: Boolean = false) {
        action.perform(context)
        val last = done.lastOrNull()
        done = if (concatenate && last != null) done.dropLast(1) + last.undoRedoTogether(action) else done + action
        undone = emptyList()
    }

    /** Reverts the last action; false when there is none. */
    suspend fun undo(): Boolean {
        val action = done.lastOrNull() ?: return false
        action.revert(context)
        done = done.dropLast(1)
        undone = undone + action
        return true
    }

    /** Performs the last undone action again; false when there is none. */
    suspend fun redo(): Boolean {
        val action = undone.lastOrNull() ?: return false
        action.perform(context)
        undone = undone.dropLast(1)
        done = done + action
        return true
    }
}
