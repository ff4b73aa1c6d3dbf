/*
 * Private composables for the implant editor: an implant set icon that fills all the space it is
 * given, and the placeholder grid row for an empty implant slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GridScope

@Composable
private fun ImplantSetIconSlot() {
    ImplantSetIcon(Modifier.fillMaxSize())
}

@Composable
private fun GridScope.GridRowScope.EmptyImplantSlot() {
    EmptyRowContent(text = "Empty implant slot")
}
