/*
 * Declares the composable hook that fills a grid row slot while the user picks a module. It
 * receives a nullable carousel of module types, calls onSelect with the chosen type, or calls
 * onDismiss to cancel.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import compose.widgets.GridScope
import eve.data.types.ModuleType

/**
 * Provides the content shown within a slot when user is selecting a module.
 */
@Stable
internal fun interface ModuleSelectorProvider {
    @Composable
    fun GridScope.GridRowScope.content(
        carousel: Carousel<ModuleType>?,
        onSelect: (ModuleType) -> Unit,
        onDismiss: () -> Unit,
    )
}
