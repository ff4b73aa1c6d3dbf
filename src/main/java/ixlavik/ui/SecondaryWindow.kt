/*
 * A secondary window of the program (graphs, settings, tournaments): shown while the window
 * manager has it open, with its bounds kept in the settings under its name.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.rememberWindowStateAndUpdateSettings

/**
 * The window named [name], titled [title], of [defaultSize] when first opened, showing [content]
 * while the window manager has it open.
 */
@Composable
fun SecondaryWindow(name: String, title: String, defaultSize: DpSize, content: @Composable () -> Unit) {
    val windowManager = LocalIxlavikWindowManager.current
    val state = windowManager.secondaryWindowState(name).value as? SimpleSavedWindowState.Open ?: return
    val windowState = rememberWindowStateAndUpdateSettings(state.windowSettings, { WindowPosition.PlatformDefault }, { defaultSize })
    IxlavikWindow({ windowManager.closeSecondaryWindow(name) }, windowState, title) {
        content()
        // The window manager brings the open window to the front when it is opened again.
        LaunchedEffect(state, window) { state.window = window }
    }
}
