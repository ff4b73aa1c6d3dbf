/*
 * Binds a slot index to computeSuggestedDroneInfo, so callers supply only the scope, drone type
 * and size.
 */
package ixlavik.ui.fiteditor

import eve.data.types.DroneType

internal class DroneSectionSuggestion(private val slotIndex: Int) {
    suspend operator fun invoke(scope: TempFittingScopeProvider, droneType: DroneType, size: Int) =
        computeSuggestedDroneInfo(scope, droneType, size, slotIndex)
}
