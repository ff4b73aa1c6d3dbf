/*
 * The key shortcuts of the fit editor: undo and redo, showing or hiding the price column (which
 * the composition editor and the price settings use too), and those of the slot rows' actions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut

object FitEditorKeyShortcuts {
    val togglePriceColumnKey = KeyShortcut(Key.P, ctrl = true, shift = true)
    val togglePriceColumnKeyAlternate = KeyShortcut(Key.I, ctrl = true, shift = true)
    val undo = KeyShortcut(Key.Z, ctrl = true)
    val redo = KeyShortcut(Key.Z, ctrl = true, shift = true)
    val redoAlternate = KeyShortcut(Key.Y, ctrl = true)
    val copy = KeyShortcut(Key.C, ctrl = true)
    val cut = KeyShortcut(Key.X, ctrl = true)
    val paste = KeyShortcut(Key.V, ctrl = true)
    val clearSlot = KeyShortcut.deleteItem
    val moveSlotUp = KeyShortcut(Key.DirectionUp, alt = true)
    val moveSlotDown = KeyShortcut(Key.DirectionDown, alt = true)
    val addOneItem = KeyShortcut(setOf(Key.Plus, Key.Equals, Key.NumPadAdd)) + KeyShortcut(setOf(Key.Plus, Key.Equals), shift = true)
    val removeOneItem = KeyShortcut(setOf(Key.Minus, Key.NumPadSubtract))
    val toggleEnabledState = KeyShortcut(Key.Spacebar)
    val togglePrimaryState = KeyShortcut(Key.Spacebar)
    val toggleOnlineState = KeyShortcut(Key.Spacebar, shift = true)
    val toggleOverloadState = KeyShortcut(Key.Spacebar, ctrl = true)
    val carouselPrevious = KeyShortcut(Key.DirectionLeft)
    val carouselNext = KeyShortcut(Key.DirectionRight)
    val activateAllBoosterSideEffects = KeyShortcut(Key.A, alt = true)
    val deactivateAllBoosterSideEffects = KeyShortcut(Key.D, alt = true)
    val toggleBoosterSideEffect = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five).map { KeyShortcut(it, alt = true) }
}
