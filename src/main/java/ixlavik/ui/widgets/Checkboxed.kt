/*
 * A checkbox with content beside it; clicking either toggles the state it is bound to.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A checkbox bound to [state], followed by [content].
 */
@Composable
fun CheckboxedRow(state: MutableState<Boolean>, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier.clickable { state.value = !state.value }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, onCheckedChange = { state.value = it })
        content()
    }
}

/**
 * A checkbox bound to [state], labelled [text].
 */
@Composable
fun CheckboxedText(text: String, state: MutableState<Boolean>, modifier: Modifier = Modifier) =
    CheckboxedRow(state, modifier) { Text(text) }
