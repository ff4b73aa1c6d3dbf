/*
 * Renders the placeholder grid row shown for an unfilled environment slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

@Composable
private fun GridScope.GridRowScope.EmptyEnvironmentSlot() {
    EmptyRowContent(text = "Empty environment slot")
}
