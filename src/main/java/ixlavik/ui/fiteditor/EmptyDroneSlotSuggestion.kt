/*
 * Like DroneSectionSuggestion, but passes null instead of a slot index to
 * computeSuggestedDroneInfo.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType

internal class EmptyDroneSlotSuggestion {
    suspend operator fun invoke(scope: TempFittingScopeProvider, droneType: DroneType, size: Int) =
        computeSuggestedDroneInfo(scope, droneType, size, null)
}
