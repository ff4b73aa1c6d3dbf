/*
 * Replaces the dialog's drone with a revertible edit, first undoing the edit stored in
 * droneSettingAction so that edits never stack.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState

import eve.data.types.DroneType

import kotlinx.coroutines.CoroutineScope

internal class DroneMutationDialogAction(
    private val undoRedoContext: FitEditorUndoRedoContext,
    private val replacementDroneType: DroneType?,
    private val actions: DroneSlotActions,
    private val droneSettingAction: MutableState<FitEditingAction?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        droneSettingAction.value?.revert(undoRedoContext)
        // A null replacement only clears the stored edit after the undo.
        if (replacementDroneType == null) {
            droneSettingAction.value = null
            return
        }
        // If this returns null, nothing is performed and null is stored.
        val action = actions.replaceDroneAction(replacementDroneType)
        action?.perform(undoRedoContext)
        droneSettingAction.value = action
    }
}
