/*
 * Holds a shared row body that shows one subsystem type in a row. It shows, in order, the icon,
 * the name, a condensed fit-resource tag, a short effect description in a fixed-width column and,
 * when enabled, a price.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import compose.utils.HSpacer
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effects.displayedSubsystemFitResources
import ixlavik.ui.fiteditor.effects.shortEffectDescription

object `ComposableSingletons$Subsystems_desktopKt` {

    /**
     * Takes the subsystem type, its display text and a Boolean that is ignored. The name has
     * weight 1, so it takes the free space and pushes the right-aligned columns to the row's end.
     * A missing resource tag or description becomes an empty string, so its column is still drawn.
     */
    internal val subsystemItemContent: @Composable RowScope.(SubsystemType, String, Boolean) -> Unit = { subsystemType, text, _ ->
        DefaultSuggestedEveItemTypeIcon(item = subsystemType)
        Text(
            text = text,
            modifier = Modifier.weight(1.0f),
        )
        HSpacer(IxlavikTheme.spacing.medium)
        val tag = displayedSubsystemFitResources(subsystemType)?.condensedDesc ?: ""
        Text(
            text = tag,
            textAlign = TextAlign.End,
        )
        HSpacer(IxlavikTheme.spacing.small)
        Text(
            text = shortEffectDescription(IxlavikContext.eveData, subsystemType) ?: "",
            modifier = Modifier.width(IxlavikTheme.sizes.fitEditorSubsystemEffectDescriptionInAutoSuggestWidth),
            textAlign = TextAlign.End,
        )
        if (IxlavikContext.settings.prices.showInFitEditor) {
            // Drawn only when the prices setting for the fit editor is on, as wide as the price column.
            ItemPrice(item = subsystemType, alignment = TextAlign.End, modifier = Modifier.width(fitEditorColumnWidth(PriceColumn)))
        }
    }

}
