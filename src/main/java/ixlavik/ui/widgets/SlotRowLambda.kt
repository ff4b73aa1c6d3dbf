/*
 * A text row lambda that ignores the item and shows only the given text.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import compose.widgets.DefaultTextItemContent

val textItemContent: @Composable RowScope.(item: Any?, text: String) -> Unit = { _, text ->
    DefaultTextItemContent(text)
}
