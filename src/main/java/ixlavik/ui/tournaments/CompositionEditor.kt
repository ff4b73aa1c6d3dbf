/*
 * Private composable helpers for the composition editor. Three icon wrappers each return one entry
 * of the shared Icons set. Two row labels show a ship type's icon and short name, or a fit
 * handle's name. A fixed Notes caption completes the set.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import eve.data.types.ShipType
import ixlavik.fits.FitHandle
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.DefaultSuggestedEveItemTypeIcon
import ixlavik.ui.shortName

@Composable private fun AddIcon() = Icons.Add()
@Composable private fun RemoveIcon() = Icons.Remove()
@Composable private fun CopyWithOptionsIcon() = Icons.CopyWithOptions()

@Composable
private fun RowScope.ShipTypeLabel(shipType: ShipType, @Suppress("UNUSED_PARAMETER") text: String) {
    // The icon is emitted before the text, so inside the row it sits at the start, ahead of the
    // name.
    DefaultSuggestedEveItemTypeIcon(shipType)
    Text(shortName(shipType))
}

@Composable
private fun RowScope.FitHandleLabel(fitHandle: FitHandle?, @Suppress("UNUSED_PARAMETER") text: String) {
    // A null handle renders the literal text None.
    Text(fitHandle?.name ?: "None")
}

@Composable
private fun NotesLabel() { Text("Notes") }
