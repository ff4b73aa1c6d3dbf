/*
 * The content of a drone effect's row, for DroneEffectSlotContentProvider: its drone group's, as
 * the drone section shows it, dimmed while the effect is disabled.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.*
import compose.widgets.GridScope
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.items.DroneGroup

@Composable
internal fun GridScope.GridRowScope.DroneEffectSlotContent(droneGroup: DroneGroup, carousel: Carousel<CarouselDroneType>, remoteEffect: DroneEffect, toggleActive: () -> Unit) =
    CompositionLocalProvider(LocalContentColor provides LocalContentColor.current.copy(alpha = if (remoteEffect.enabled) 1f else 0.5f)) {
        DroneSlotContent(droneGroup, carousel, toggleActive)
    }
