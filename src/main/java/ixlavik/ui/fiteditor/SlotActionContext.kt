/*
 * Marks fit-editor slot actions as stale by closing a key input gate until the next recomposition,
 * and offers that marking as an undo/redo action.
 */
package ixlavik.ui.fiteditor

import compose.input.KeyInputGate
import ixlavik.utils.UndoRedoAction

/**
 * Tracks whether slot actions are stale, using a [KeyInputGate] that is closed
 * until the next recomposition once the context is marked stale.
 */
class SlotActionContext(
    private val keyInputGate: KeyInputGate,
) {
    val stale: Boolean
        get() = keyInputGate.isClosed
    fun markStale() = keyInputGate.closeUntilRecomposition()
    /**
     * In an undo/redo sequence, perform and revert both mark the context stale, as either changes
     * what the slot shows.
     */
    fun markStaleAction(): UndoRedoAction<FitEditorUndoRedoContext> =
        object : UndoRedoAction<FitEditorUndoRedoContext> {
            override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                markStale()
            }

            override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                markStale()
            }
        }
}
