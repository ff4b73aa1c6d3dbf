/*
 * Wraps StandardDialogs as a plain function that shows the aux-module-limit message for the given
 * slot type.
 */
package ixlavik.ui.fiteditor

import eve.data.ModuleSlotType
import ixlavik.ui.widgets.StandardDialogs

internal class AuxModuleLimitReachedMessageFunction(
    private val dialogs: StandardDialogs,
) : (ModuleSlotType) -> Unit {
    override fun invoke(slotType: ModuleSlotType) {
        dialogs.showAuxModuleLimitReachedMessage(slotType)
    }
}
