/*
 * Small modifiers and locals shared by the widgets: hover highlighting, focus on mouse press and
 * on first composition, and whether the enclosing UI is enabled.
 */
package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.*

/**
 * Whether the UI here is enabled; controls that can be disabled follow it.
 */
val localEnabled = compositionLocalOf { true }

/**
 * Tints the element's background while the mouse is over it.
 */
@Composable
fun Modifier.highlightOnHover(): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val color = if (hovered) LocalContentColor.current.copy(alpha = 0.08f) else Color.Transparent
    return hoverable(interactionSource).background(color)
}

/**
 * Moves focus to the element (the next focusable one in the chain) when a mouse button is
 * pressed on it, so a click on a list or its rows gives the list the keys; a press a child took
 * for itself (as a name editor does, to keep its own focus) leaves focus where it is.
 */
@Composable
fun Modifier.requestFocusWhenMousePressed(): Modifier {
    val focusRequester = remember { FocusRequester() }
    return pointerInput(focusRequester) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.changes.none { it.isConsumed })
                    focusRequester.requestFocus()
            }
        }
    }.focusRequester(focusRequester)
}

/**
 * Gives the element focus when it first enters the composition.
 */
@Composable
fun Modifier.requestInitialFocus(): Modifier {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    return focusRequester(focusRequester)
}
