/*
 * What a pane of a Panes list is shown as in the list: its title and, optionally, an icon.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface PaneDescriptor {
    val title: String
    val icon: (@Composable (Modifier) -> Unit)?
}
