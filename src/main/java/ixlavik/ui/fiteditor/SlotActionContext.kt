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
     * In an undo/redo sequence, perform marks the context stale; revert leaves the gate alone, so
     * undoing does not mark it stale through this action.
     */
    fun markStaleAction(): UndoRedoAction<FitEditorUndoRedoContext> =
        object : UndoRedoAction<FitEditorUndoRedoContext> {
            override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                markStale()
            }

            // Reverting has nothing to undo
            override suspend fun revert(ctx: FitEditorUndoRedoContext) {
            }
        }
}
