/*
 * Key shortcuts of the fit editor that other windows share: the pair that shows or hides the
 * price column, which the composition editor and the price settings use too.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import compose.input.KeyShortcut

object FitEditorKeyShortcuts {
    val togglePriceColumnKey = KeyShortcut(Key.P, ctrl = true, shift = true)
    val togglePriceColumnKeyAlternate = KeyShortcut(Key.I, ctrl = true, shift = true)
}
