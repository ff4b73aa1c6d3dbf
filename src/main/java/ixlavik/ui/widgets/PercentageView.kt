/*
 * A bar filled to a fraction, with the percentage written over it, for resource use and
 * resistances.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ixlavik.ui.IxlavikTheme

/**
 * The colours of a PercentageView: the filled part, the rest, the border and the text.
 */
class PercentageViewColors(val filled: Color, val background: Color, val border: Color, val text: Color)

/**
 * A bar filled to [value] (0 to 1; more shows full), showing it as a percentage with [decimals]
 * decimals, in a border [borderThickness] dp wide.
 */
@Composable
fun PercentageView(
    value: Float,
    colors: PercentageViewColors,
    modifier: Modifier = Modifier,
    decimals: Int = 1,
    borderThickness: Int = 1,
) {
    Box(
        modifier
            .height(IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.8f)
            .background(colors.background)
            .drawBehind { drawRect(colors.filled, size = Size(size.width * value.coerceIn(0f, 1f), size.height)) }
            .border(borderThickness.dp, colors.border),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "%.${decimals}f%%".format(value * 100),
            color = colors.text,
            style = IxlavikTheme.textStyles.caption,
            maxLines = 1,
        )
    }
}
