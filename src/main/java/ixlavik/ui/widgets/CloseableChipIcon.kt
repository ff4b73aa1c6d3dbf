/*
 * A shared composable lambda that draws the close icon at a fixed 16 dp size.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ixlavik.ui.Icons

val closeIcon: @Composable () -> Unit = {
    Icons.Close(Modifier.size(16.dp))
}
