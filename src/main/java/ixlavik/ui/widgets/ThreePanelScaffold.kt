/*
 * The layout of windows with side panels: a side panel at the start, the main panel, and
 * optionally a side panel at the end, with the snackbar messages shown over the bottom.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ixlavik.ui.IxlavikTheme

/**
 * Shows [panel0] at the start on the side background, [panel1] taking the remaining width, and
 * [panel2], if any, at the end; messages of [snackbarHostState] show at the bottom.
 */
@Composable
fun ThreePanelScaffold(
    modifier: Modifier = Modifier,
    panel0: @Composable () -> Unit,
    panel1: @Composable () -> Unit,
    panel2: (@Composable () -> Unit)? = null,
    snackbarHostState: SnackbarHostState? = null,
) {
    val colors = IxlavikTheme.colors.threePanelScaffold()
    Box(modifier) {
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxHeight().background(colors.sideBackground)) { panel0() }
            Divider(Modifier.fillMaxHeight().width(1.dp), color = colors.divider)
            Box(Modifier.weight(1f).fillMaxHeight()) { panel1() }
            if (panel2 != null) {
                Divider(Modifier.fillMaxHeight().width(1.dp), color = colors.divider)
                Box(Modifier.fillMaxHeight().background(colors.sideBackground)) { panel2() }
            }
        }
        if (snackbarHostState != null) SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
