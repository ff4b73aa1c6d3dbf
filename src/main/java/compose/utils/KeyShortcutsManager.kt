/*
 * Window-wide key shortcuts: composables register a shortcut with an action for as long as they
 * are in the composition, and the window hands every key event to the manager, which runs the
 * action of the newest matching registration.
 */
package compose.utils

import androidx.compose.runtime.*
import androidx.compose.ui.input.key.KeyEvent
import compose.input.KeyShortcut

class KeyShortcutsManager {

    private val registrations = mutableListOf<Pair<KeyShortcut, () -> Unit>>()

    /**
     * Registers [action] for [shortcut] until the caller leaves the composition or passes another
     * shortcut or action.
     */
    @Composable
    fun register(shortcut: KeyShortcut, action: () -> Unit) {
        DisposableEffect(this, shortcut, action) {
            val registration = shortcut to action
            registrations.add(registration)
            onDispose { registrations.remove(registration) }
        }
    }

    /**
     * Runs the action of the newest registration [event] matches; returns whether there was one,
     * so the window can mark the event handled.
     */
    fun process(event: KeyEvent): Boolean {
        val action = registrations.lastOrNull { it.first.matches(event) }?.second ?: return false
        action()
        return true
    }
}

/**
 * The key shortcuts manager of the window.
 */
val LocalKeyShortcutsManager = staticCompositionLocalOf { KeyShortcutsManager() }
