/*
 * Fixes a drone type and amount for a suggestion function, so invoking it needs only the fitting
 * scope.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType

internal class DroneSelectorSuggestion(
    private val computeSuggestedDroneInfo: suspend TempFittingScopeProvider.(DroneType, amount: Int) -> SuggestedItemInfo,
    private val droneType: DroneType,
    private val droneAmount: Int,
) {
    suspend operator fun invoke(scope: TempFittingScopeProvider) =
        scope.computeSuggestedDroneInfo(droneType, droneAmount)
}
