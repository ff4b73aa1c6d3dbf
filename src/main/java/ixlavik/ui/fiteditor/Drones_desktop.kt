/*
 * Draws the grid row for an empty drone slot and passes the drone slot icon as its leading icon.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.ui.Icons

@Composable
private fun GridScope.GridRowScope.EmptyDroneSlot() {
    EmptyRowContent(
        text = "Empty drone slot",
        leadingIcons = {
            Icons.DroneSlot()
        }
    )
}
