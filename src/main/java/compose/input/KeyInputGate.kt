/*
 * A gate for key input: closed once the actions behind it have gone stale, it stays closed until
 * the next recomposition has brought up actions for the new state.
 */
package compose.input

import androidx.compose.runtime.*

class KeyInputGate {

    /** A state, so that what was composed while it was closed is composed again once it opens. */
    var isClosed by mutableStateOf(false)
        private set

    /**
     * Closes the gate; the next recomposition of the composable that remembers it opens it again.
     */
    fun closeUntilRecomposition() {
        isClosed = true
    }

    internal fun open() {
        isClosed = false
    }
}

/**
 * A gate that every recomposition of the caller opens again.
 */
@Composable
fun rememberKeyInputGate(): KeyInputGate {
    val gate = remember { KeyInputGate() }
    SideEffect { gate.open() }
    return gate
}
