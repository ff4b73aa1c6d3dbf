/*
 * Draws a module row of a remote-effect slot. The ModuleEffect fixed at construction goes to
 * ModuleEffectSlotContent along with the module, its carousel and the remove, charge, state and
 * cycle-selector callbacks.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.types.ModuleType
import ixlavik.fitting.ModuleEffect
import ixlavik.fitting.items.Module

internal class ModuleEffectSlotContentProvider(
    private val remoteEffect: ModuleEffect,
) : ModuleSlotContentProvider {
    @Composable
    override fun GridScope.GridRowScope.content(
        module: Module,
        count: Int?,
        carousel: Carousel<ModuleType>,
        onRemove: () -> Unit,
        onCharge: () -> Unit,
        onState: () -> Unit,
        onSpoolup: () -> Unit,
        onAdaptation: () -> Unit
    ) {
        ModuleEffectSlotContent(
            module,
            carousel,
            remoteEffect,
            onRemove,
            onCharge,
            onState,
            onSpoolup,
            onAdaptation
        )
    }
}
