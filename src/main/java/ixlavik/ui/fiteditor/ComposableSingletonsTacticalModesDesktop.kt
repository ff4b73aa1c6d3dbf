/*
 * Holds a shared row body that shows a tactical mode type as its icon followed by its name.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eve.data.types.TacticalModeType
import ixlavik.ui.Icons

object `ComposableSingletons$TacticalModes_desktopKt` {

    /**
     * Takes the mode type, its display text and a Boolean that is ignored. The icon fills
     * DefaultSuggestedIconContainer, so that container sets its size, and the name takes the
     * remaining row width.
     */
    internal val tacticalModeItemContent: @Composable RowScope.(TacticalModeType, String, Boolean) -> Unit = { modeType, text, _ ->
        DefaultSuggestedIconContainer {
            Icons.TacticalMode(
                modeType,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Text(
            text = text,
            modifier = Modifier.weight(1.0f),
        )
    }

}
