/*
 * Declares the composable hook that fills a grid row slot holding a fitted module. It receives the
 * module, the number of modules in its group (or null) and a carousel of module types. The caller
 * supplies one callback each for removing the module and for changing its charge, state, spoolup
 * or adaptation.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import compose.widgets.GridScope
import eve.data.types.ModuleType
import ixlavik.fitting.items.Module

/**
 * Provides the content shown within a slot when it has a loaded module.
 */
@Stable
internal fun interface ModuleSlotContentProvider {
    @Composable
    fun GridScope.GridRowScope.content(
        module: Module,
        count: Int?,
        carousel: Carousel<ModuleType>,
        onRemove: () -> Unit,
        onCharge: () -> Unit,
        onState: () -> Unit,
        onSpoolup: () -> Unit,
        onAdaptation: () -> Unit,
    )
}
