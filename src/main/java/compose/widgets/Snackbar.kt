/*
 * The snackbar host state of a window or panel, provided to the UI inside it so any part can show
 * a short message.
 */
package compose.widgets

import androidx.compose.runtime.*

typealias SnackbarHostState = androidx.compose.material.SnackbarHostState

/**
 * The snackbar host state messages go to.
 */
val LocalSnackbarHostState = staticCompositionLocalOf { SnackbarHostState() }

/**
 * Gives [content] a snackbar host state of its own.
 */
@Composable
fun ProvideLocalSnackbarHostState(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalSnackbarHostState provides remember { SnackbarHostState() }, content = content)
}
