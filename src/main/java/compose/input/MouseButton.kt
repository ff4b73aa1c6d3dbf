/*
 * Mouse presses: the buttons and a modifier that runs an action when one is pressed.
 */
package compose.input

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.*

enum class MouseButton(internal val pointerButton: PointerButton) {
    Primary(PointerButton.Primary),
    Secondary(PointerButton.Secondary),
    Middle(PointerButton.Tertiary),
}

/**
 * Runs [action] when [button] is pressed over this element; with [consume] the press goes no
 * further, so parents (a row that selects itself, say) don't see it.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onMousePress(
    button: MouseButton = MouseButton.Primary,
    consume: Boolean = false,
    action: () -> Unit,
): Modifier = pointerInput(button, consume, action) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press && event.button == button.pointerButton) {
                action()
                if (consume) event.changes.forEach { it.consume() }
            }
        }
    }
}
