/*
 * Forwards the undo and redo key shortcuts to any UndoRedoQueue and returns its Boolean result.
 */
package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoQueue

internal suspend fun undoRedoKeyShortcutUndo(undoRedoQueue: UndoRedoQueue<*>): Boolean =
    undoRedoQueue.undo()

internal suspend fun undoRedoKeyShortcutRedo(undoRedoQueue: UndoRedoQueue<*>): Boolean =
    undoRedoQueue.redo()
