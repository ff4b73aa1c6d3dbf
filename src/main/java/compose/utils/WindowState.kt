/*
 * The state of the window a composition is shown in, for UI that needs the window's size and
 * position, and a way to make one for a composition with no real window (offscreen rendering).
 */
package compose.utils

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

/**
 * A window state at [position] with the size of the container [windowInfo] describes.
 */
fun WindowState(windowInfo: WindowInfo, position: WindowPosition, density: Density): WindowState {
    val size = with(density) { windowInfo.containerSize.let { DpSize(it.width.toDp(), it.height.toDp()) } }
    return WindowState(position = position, size = size)
}

/**
 * The state of the window the composition is in.
 */
val LocalWindowState = staticCompositionLocalOf<WindowState> { error("No window state provided") }
