/*
 * Holds two shared parameterless composables that draw the SpoolupCycles and AdaptationCycles
 * icons, each kept as one reused lambda instance.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons

object `ComposableSingletons$Modules_desktopKt` {

    internal val spoolupCyclesIcon: @Composable () -> Unit = {
        Icons.SpoolupCycles()
    }

    internal val adaptationCyclesIcon: @Composable () -> Unit = {
        Icons.AdaptationCycles()
    }

}
