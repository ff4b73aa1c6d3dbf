/*
 * The pack-for-battle dialog: for the battle's duration, in minutes, it adds to the fit's
 * cargohold the charges and nanite paste its modules use (packForBattleCargo), in one undo step.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.*
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.*

/**
 * The action opening [fit]'s pack-for-battle dialog, shown while the caller is composed.
 */
@Composable
fun rememberPackForBattleAction(fit: Fit): SlotContextAction {
    var shown by remember(fit) { mutableStateOf(false) }
    if (shown) {
        val queue = LocalFitEditorUndoRedoQueue.current
        val minutes = rememberDoubleTextFieldState(5.0, constraint = { it > 0 })
        val cargo = minutes.value?.let { packForBattleCargo(fit, it * 60_000) }
        InnerDialog(
            title = "Pack for Battle",
            confirmText = "Pack",
            dismissText = "Cancel",
            onConfirm = { queue.performAndAppend(bulkAddCargoAction(fit, cargo!!)) },
            onDismiss = { shown = false },
            confirmButtonEnabled = !cargo.isNullOrEmpty(),
        ) {
            Column {
                DoubleTextField(minutes, label = `ComposableSingletons$PackForBattleDialog_desktopKt`.durationOfBattleLabel)
                Text("Minutes; adds " + (cargo?.joinToString { "${it.second} × ${it.first.name}" } ?: ""))
            }
        }
    }
    return remember(fit) { SlotContextAction("Pack for Battle…") { shown = true } }
}
