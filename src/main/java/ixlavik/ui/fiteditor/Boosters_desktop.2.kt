/*
 * Private composables for the booster editor: icons for enabling or disabling all boosters, a
 * check mark, and the grid row shown for an empty booster slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.ui.Icons

@Composable
private fun EnableAllIcon() {
    ixlavik.ui.Icons.EnableAll()
}

@Composable
private fun DisableAllIcon() {
    ixlavik.ui.Icons.DisableAll()
}

@Composable
private fun CheckIcon() {
    // A null content description marks the check mark as decorative, so accessibility services do
    // not announce it.
    Icon(imageVector = Icons.style.Check, contentDescription = null)
}

@Composable
private fun GridScope.GridRowScope.EmptyBoosterSlot() {
    EmptyRowContent(text = "Empty booster slot")
}
