/*
 * Holds a shared composable that shows the fixed "Duration of battle" label.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$PackForBattleDialog_desktopKt` {

    internal val durationOfBattleLabel: @Composable () -> Unit = {
        Text(text = "Duration of battle")
    }

}
