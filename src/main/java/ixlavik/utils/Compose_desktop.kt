/*
 * Compose desktop helpers: a way to close a dropdown menu, a way to put an extra window exception
 * handler in front of the inherited one, and a modifier that selects all of a text field's text.
 * The exception helper wraps the factory already in scope, so each window's handler calls the
 * added handler first and then the inherited one. The modifier keeps focus, press position and a
 * pending select-all flag in remembered state. Its focus and pointer callbacks share that state: a
 * press on an unfocused field arms the flag, a drag clears it, and the release acts on it.
 */
package ixlavik.utils

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.selectAll
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import java.awt.Window

/**
 * Each read returns a new lambda, and calling it sets the menu's status to Closed.
 */
val DropdownMenuState.closeFunction get() = { status = DropdownMenuState.Status.Closed }

/**
 * Adds an additional [WindowExceptionHandler].
 */
@Composable
fun ProvideAdditionalWindowExceptionHandler(
    handler: WindowExceptionHandler,
    content: @Composable () -> Unit,
) {
    // The factory already in scope becomes the next link in the handler chain.
    val nextHandlerFactory = LocalWindowExceptionHandlerFactory.current
    // The factory is only recreated when nextHandlerFactory changes, so it reads
    // the latest handler through rememberUpdatedState
    val currentHandler by rememberUpdatedState(handler)

    val newHandlerFactory = remember(nextHandlerFactory) {
        // This runs once per window, so the inherited handler for that window is fetched once and
        // reused for every exception.
        WindowExceptionHandlerFactory { window: Window ->
            val nextHandler = nextHandlerFactory.exceptionHandler(window)

            WindowExceptionHandler { exception ->
                currentHandler.onException(exception)
                // Both handlers run, with the added one first; if the added one throws, the
                // inherited one is never reached.
                nextHandler.onException(exception)
            }
        }
    }

    CompositionLocalProvider(
        LocalWindowExceptionHandlerFactory provides newHandlerFactory,
        content = content,
    )
}

// The mouse slop is 2/18 of the touch slop
private val ViewConfiguration.mouseSlop: Float
    get() = touchSlop * (2.0f / 18.0f)

/**
 * Modifier which selects all of the text when the text field gains focus,
 * and when a press that happened while it was not focused is released
 * without moving further than the mouse slop.
 */
@Composable
fun Modifier.selectAllTextOnFocus(state: TextFieldState): Modifier {

    var isFocused by remember { mutableStateOf(false) }
    var selectAllOnRelease by remember { mutableStateOf(false) }
    var pressPosition by remember { mutableStateOf(Offset.Unspecified) }

    return this
        .onFocusChanged {
            // Comparing with the previous value limits selection to the change from unfocused to
            // focused, not to every focus event.
            val isFocusGained = it.hasFocus && !isFocused
            isFocused = it.hasFocus
            if (isFocusGained) {
                state.selectAllText()
            }
        }
        .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
            // selectAllOnRelease is only set here, and is reset either when the mouse
            // is released or moved further than the mouse slop.
            selectAllOnRelease = !isFocused
            // Only the first pointer change is tracked.
            pressPosition = it.changes.first().position
        }
        .onPointerEvent(PointerEventType.Move) {
            if (selectAllOnRelease) {
                val distanceMoved = it.changes.first().position - pressPosition
                // For example, a touch slop of 18 gives a mouse slop of 2, so moving more than 2
                // units cancels the pending select-all.
                if (distanceMoved.getDistance() > viewConfiguration.mouseSlop) {
                    selectAllOnRelease = false
                }
            }
        }
        .onPointerEvent(PointerEventType.Release, PointerEventPass.Final) {
            // The Final pass comes after handlers on the Main pass, so this selection is applied
            // after the field's own release handling.
            if (selectAllOnRelease) {
                selectAllOnRelease = false
                state.selectAllText()
            }
        }
}
/**
 * Selects the whole text in one edit, and is shared by the focus-gain path and the release path.
 */
private fun TextFieldState.selectAllText() =
    edit { selectAll() }
