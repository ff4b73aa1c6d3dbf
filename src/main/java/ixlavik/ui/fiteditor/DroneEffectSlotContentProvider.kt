/*
 * Draws a drone row of a remote-effect slot by handing the fixed DroneEffect, with the drone
 * group, carousel and toggle callback, to DroneEffectSlotContent.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.items.DroneGroup

internal class DroneEffectSlotContentProvider(
    private val remoteEffect: DroneEffect
) : DroneSlotContentProvider {
    @Composable
    override fun content(
        scope: GridScope.GridRowScope,
        droneGroup: DroneGroup,
        carousel: Carousel<CarouselDroneType>,
        toggleActive: () -> Unit
    ) {
        // The call runs with the row scope as receiver.
        with(scope) {
            DroneEffectSlotContent(droneGroup, carousel, remoteEffect, toggleActive)
        }
    }
}
