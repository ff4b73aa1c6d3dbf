/*
 * Records a module's slot index, type, charge, state and cycle settings as plain values, so the
 * module can later be removed from or fitted back into a fit. Both operations run inside a
 * FittingEngine modification scope. The secondary constructor reads these values from a live
 * Module. removeFrom clears the slot found by slot type and index. fitTo fits the type at the same
 * index and then reapplies each setting that was recorded.
 */
package ixlavik.ui.fiteditor

import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

class ModuleInfo(
    private val slotIndex: Int,
    private val moduleType: ModuleType,
    private val chargeType: ChargeType?,
    private val moduleState: Module.State?,
    private val spoolupCycles: SpoolupCycles?,
    private val adaptationCycles: AdaptationCycles?,
) {
    /**
     * Each property is read once, here, so later reassignments on the module are not reflected.
     */
    constructor(slotIndex: Int, module: Module) : this(
        slotIndex = slotIndex,
        moduleType = module.type,
        chargeType = module.loadedCharge?.type,
        moduleState = module.state,
        spoolupCycles = module.spoolupCycles,
        adaptationCycles = module.adaptationCycles,
    )

    /**
    * Remove this module from the fit.
    */
    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) {
        scope.removeModule(fit, moduleType.slotType, slotIndex)
    }

    fun fitTo(scope: FittingEngine.ModificationScope, fit: Fit) {
        // The module must be fitted first, because state, charge and cycles are all set on the
        // module this call returns.
        val module = scope.fitModule(fit, moduleType, slotIndex)

        // A null recorded value leaves the new module's default in place.
        if (moduleState != null) { scope.setState(module, moduleState) }
        if (chargeType != null) { scope.setCharge(module, chargeType) }

        // Cycles are set only when the fitted module has the cycle property and a value was
        // recorded; otherwise this step is skipped.
        if (module.spoolupCyclesProperty != null && spoolupCycles != null) {
            module.setSpoolupCycles(scope, spoolupCycles)
        }

        if (module.adaptationCyclesProperty != null && adaptationCycles != null) {
            module.setAdaptationCycles(scope, adaptationCycles)
        }
    }
}
