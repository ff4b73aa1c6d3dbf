/*
 * Turns a remote-effect selection into an undoable action on the fit and runs it through the
 * undo/redo queue. Fits, modules and drones each map to their own action builder, and the module
 * builder reads eveData from IxlavikContext. When there is no room for a module effect, a
 * dialog reports the slot type.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.StandardDialogs

internal class RemoteEffectSelectionHandler(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val remoteFitActions: RemoteEffectFitActions,
    private val fit: Fit,
    private val dialogs: StandardDialogs,
) : (RemoteEffectSelection) -> Unit {
    override fun invoke(effectSelection: RemoteEffectSelection) {
        try {
            // The when is evaluated as the argument, so an exception thrown while building the
            // action or inside performAndAppend reaches the catch below.
            undoRedoQueue.performAndAppend(
                when (effectSelection) {
                    is RemoteEffectSelection.Fit ->
                        remoteFitActions.addRemoteEffectAction(
                            fit,
                            effectSelection.fitHandle,
                        )

                    is RemoteEffectSelection.Module ->
                        IxlavikContext.eveData.addModuleEffectAction(
                            fit,
                            effectSelection.moduleType,
                        )

                    is RemoteEffectSelection.Drone ->
                        addDroneEffectAction(
                            fit,
                            effectSelection.droneType,
                            effectSelection.amount,
                        )
                },
            )
        } catch (e: NoRoomForModuleEffectException) {
            dialogs.showAuxModuleLimitReachedMessage(e.slotType)
        }
    }
}
