/*
 * Draws a module row of a remote-effect slot. The RemoteEffect fixed at construction goes to
 * ModuleEffectSlotContent along with the module, its carousel and the state-toggle and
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
        moduleIndex: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit,
        showAdaptationCyclesSelector: () -> Unit
    ) = with(this) {
        // The expression body makes content return whatever this call returns, evaluated with the
        // row scope as receiver.
        ModuleEffectSlotContent(
            module,
            carousel,
            remoteEffect,
            togglePrimaryState,
            toggleOverloaded,
            toggleOnline,
            showSpoolupCyclesSelector,
            showAdaptationCyclesSelector
        )
    }
}
