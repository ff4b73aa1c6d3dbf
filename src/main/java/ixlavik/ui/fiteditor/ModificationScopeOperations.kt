/*
 * The fitting engine's operations in the form the fit editor calls them, with the changed item as
 * the first argument (`removeModule(fit, slotType, i)` for `fit.removeModule(slotType, i)`). The
 * engine's operations are member extensions of its ModificationScope, which can't have these forms
 * as members too (their JVM signatures would clash), so they are given here as extensions.
 */
package ixlavik.ui.fiteditor

import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.*
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Module

fun FittingEngine.ModificationScope.fitModule(fit: Fit, moduleType: ModuleType, slotIndex: Int): Module =
    fit.fitModule(moduleType, slotIndex)

fun FittingEngine.ModificationScope.removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) =
    fit.removeModule(slotType, slotIndex)

fun FittingEngine.ModificationScope.reorderModules(fit: Fit, slotType: ModuleSlotType, newOrder: (Int) -> Int) =
    fit.reorderModules(slotType, newOrder)

fun FittingEngine.ModificationScope.setState(module: Module, state: Module.State) = module.setState(state)

/**
 * Loads [chargeType] into [module], or unloads it when [chargeType] is null.
 */
fun FittingEngine.ModificationScope.setCharge(module: Module, chargeType: ChargeType?) {
    if (chargeType == null) module.removeCharge() else module.setCharge(chargeType)
}

fun FittingEngine.ModificationScope.addCargoItem(fit: Fit, itemType: EveItemType, amount: Int, index: Int? = null): CargoItem =
    fit.addCargoItem(itemType, amount, index)

fun FittingEngine.ModificationScope.removeCargoItem(fit: Fit, cargoItem: CargoItem) = fit.removeCargoItem(cargoItem)

fun FittingEngine.ModificationScope.setAmount(cargoItem: CargoItem, amount: Int) = cargoItem.setAmount(amount)

fun FittingEngine.ModificationScope.moveTo(cargoItem: CargoItem, index: Int) = cargoItem.moveTo(index)

fun FittingEngine.ModificationScope.setEnabled(item: FitItemWithEnabledState, enabled: Boolean) = item.setEnabled(enabled)
