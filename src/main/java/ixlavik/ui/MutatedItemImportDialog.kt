/*
 * The dialog importing a mutated module or drone, by its type id and item id in the game, into a
 * fit: a module goes into the first free slot of its rack, a drone into the drone bay.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.esi.importMutatedItem
import ixlavik.fits.FitHandle
import ixlavik.fits.defaultState
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.TextField

/**
 * Puts [type] into [handle]'s fit; returns why it couldn't, or null.
 */
internal suspend fun addMutatedItem(handle: FitHandle, type: EveItemType): String? {
    val fit = IxlavikContext.fits.engineFitOf(handle)
    return IxlavikContext.fits.modifyAndSave {
        when (type) {
            is ModuleType -> {
                val slot = fit.modules.slotsInRack(type.slotType).indexOfFirst { it == null }
                if (slot < 0) return@modifyAndSave "No free ${type.slotType.lowercaseName} slot"
                fit.fitModule(type, slot).setState(with(IxlavikContext.eveData) { defaultState(type) })
                null
            }
            is DroneType -> {
                fit.addDroneGroup(type, 1).setActive(true)
                null
            }
            else -> "${type.name} is neither a module nor a drone"
        }
    }
}

/**
 * Imports a mutated item into [handle]'s fit; returns what happened, for the user.
 */
internal suspend fun importMutatedItemInto(handle: FitHandle, typeId: Int, itemId: Long): String {
    val imported = importMutatedItem(typeId, itemId)
    return if (!imported.isSuccess) imported.failure()
        else addMutatedItem(handle, imported.value()) ?: "Added ${imported.value().name} to \"${handle.name}\""
}

/**
 * The dialog asking for a mutated item's type id and item id; [onImport] imports it.
 */
@Composable
internal fun MutatedItemImportDialog(handle: FitHandle, onImport: (typeId: Int, itemId: Long) -> Unit, onDismiss: () -> Unit) {
    val typeIdState = rememberTextFieldState()
    val itemIdState = rememberTextFieldState()
    val typeId = typeIdState.text.toString().trim().toIntOrNull()
    val itemId = itemIdState.text.toString().trim().toLongOrNull()
    InnerDialog(
        "Import Mutated Item into \"${handle.name}\"", "Import", "Cancel",
        onConfirm = { onImport(typeId!!, itemId!!) },
        onDismiss = onDismiss,
        confirmButtonEnabled = typeId != null && itemId != null,
    ) {
        Column(Modifier.width(400.dp).padding(IxlavikTheme.spacing.medium), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            TextField(typeIdState, Modifier.fillMaxWidth(), label = { Text("Type id") })
            TextField(itemIdState, Modifier.fillMaxWidth(), label = { Text("Item id") })
        }
    }
}
