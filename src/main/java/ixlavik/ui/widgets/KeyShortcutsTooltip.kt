/*
 * The content of a tooltip listing key shortcuts: the keys, and what each does.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

/**
 * Lists [contents], pairs of keys (as shown, such as "Ctrl+C") and what they do.
 */
@Composable
fun KeyShortcutsTooltip(contents: List<Pair<String, String>>) =
    ValueWithDescriptionTable(contents.map { (keys, description) -> ValueWithDescription(keys, description) })
