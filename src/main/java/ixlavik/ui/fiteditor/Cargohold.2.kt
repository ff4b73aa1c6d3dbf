/*
 * Renders the placeholder grid row, through EmptyRowContent, for an unfilled cargo slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

@Composable
private fun GridScope.GridRowScope.EmptyCargoSlot() {
    EmptyRowContent(text = "Empty cargo slot")
}
