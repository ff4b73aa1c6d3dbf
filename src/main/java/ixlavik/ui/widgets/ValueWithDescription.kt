/*
 * Tables of values with their descriptions, such as "2,000 EHP  against EM damage", used in
 * tooltips and information views: the values right-aligned in one column, the descriptions beside.
 */
package ixlavik.ui.widgets

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import ixlavik.ui.IxlavikTheme

class ValueWithDescription(val value: String, val description: String)

/**
 * Shows [items], one per line.
 */
@Composable
fun ValueWithDescriptionTable(vararg items: ValueWithDescription) = ValueWithDescriptionTable(items.asList())

/**
 * Shows [items], one per line, with the values in a column as wide as the widest.
 */
@Composable
fun ValueWithDescriptionTable(items: List<ValueWithDescription>) {
    Layout(
        content = {
            items.forEach { Text(it.value, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End) }
            items.forEach { Text(it.description) }
        },
    ) { measurables, constraints ->
        val gap = IxlavikTheme.spacing.small.roundToPx()
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val values = measurables.take(items.size).map { it.measure(loose) }
        val valueWidth = values.maxOfOrNull { it.width } ?: 0
        val descriptions = measurables.drop(items.size).map {
            it.measure(loose.copy(maxWidth = (loose.maxWidth - valueWidth - gap).coerceAtLeast(0)))
        }
        val heights = values.zip(descriptions) { v, d -> maxOf(v.height, d.height) }
        val width = valueWidth + gap + (descriptions.maxOfOrNull { it.width } ?: 0)
        layout(width.coerceAtMost(constraints.maxWidth), heights.sum()) {
            var y = 0
            values.forEachIndexed { i, value ->
                value.place(valueWidth - value.width, y)
                descriptions[i].place(valueWidth + gap, y)
                y += heights[i]
            }
        }
    }
}
