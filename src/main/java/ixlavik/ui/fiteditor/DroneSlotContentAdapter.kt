/*
 * Implements DroneSlotContentProvider by rendering DroneSlotContent inside the given grid row
 * scope.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.fitting.items.DroneGroup

internal object DroneSlotContentAdapter : DroneSlotContentProvider {
    @Composable
    override fun content(scope: GridScope.GridRowScope, droneGroup: DroneGroup, carousel: Carousel<CarouselDroneType>, toggleActive: () -> Unit) {
        // DroneSlotContent needs GridRowScope as its receiver, so with(scope) supplies it, while
        // toggleActive is passed through unchanged.
        with(scope) {
            DroneSlotContent(droneGroup, carousel, toggleActive)
        }
    }
}
