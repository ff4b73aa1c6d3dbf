/*
 * Holds a shared grid-row body that shows an "Empty damage slot" placeholder.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope

object `ComposableSingletons$IncomingDamageKt` {

    internal val emptyDamageSlotContent: @Composable GridScope.GridRowScope.() -> Unit = {
        EmptyRowContent(text = "Empty damage slot")
    }

}
