/*
 * Key shortcuts: a KeyShortcut is a set of keys that act alike (such as both Enter keys) with the
 * modifier keys that must be held, and onKeyShortcut runs an action when a key press matches one.
 */
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.*

/**
 * Keys named by where they are on the keyboard, whatever the layout.
 */
object PhysicalKey {
    val tab = Key.Tab
}

/**
 * A press of any of [keys] while exactly the given modifier keys are held.
 */
class KeyShortcut(
    val keys: Set<Key>,
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
) {
    constructor(key: Key, ctrl: Boolean = false, shift: Boolean = false, alt: Boolean = false) :
        this(setOf(key), ctrl, shift, alt)

    /**
     * Whether [event] is a key press of this shortcut. Modifier keys must match exactly, so Enter
     * does not fire on Ctrl+Enter.
     */
    fun matches(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown && event.key in keys && event.isCtrlPressed == ctrl &&
            event.isShiftPressed == shift && event.isAltPressed == alt && !event.isMetaPressed

    /**
     * This shortcut with Ctrl held as well when [ctrl] is true.
     */
    fun withCtrl(ctrl: Boolean) = if (ctrl) KeyShortcut(keys, true, shift, alt) else this

    /**
     * Both shortcuts, for callers that accept any of several.
     */
    operator fun plus(other: KeyShortcut): List<KeyShortcut> = listOf(this, other)

    /**
     * The shortcut as shown to the user, such as "Ctrl+Shift+C".
     */
    fun displayString(): String = buildString {
        if (ctrl) append("Ctrl+")
        if (alt) append("Alt+")
        if (shift) append("Shift+")
        append(java.awt.event.KeyEvent.getKeyText(keys.first().nativeKeyCode))
    }

    override fun toString() = displayString()

    companion object {

        /**
         * Either Enter key: the main one or the numeric keypad's.
         */
        fun anyEnter() = KeyShortcut(setOf(Key.Enter, Key.NumPadEnter))

        /**
         * The key that deletes the selected item.
         */
        val deleteItem = KeyShortcut(setOf(Key.Delete, Key.Backspace))
    }
}

/**
 * Runs [action] when a key press matching [shortcut] (with Ctrl added when [ctrl]) reaches this
 * element. By default the focused child sees the key first; with [ignoreInTextField] the shortcut
 * is handled before a focused text field inside could take the key. [consume] stops the key from
 * going further once handled.
 */
fun Modifier.onKeyShortcut(
    shortcut: KeyShortcut,
    ctrl: Boolean = false,
    consume: Boolean = true,
    ignoreInTextField: Boolean = false,
    action: () -> Unit,
): Modifier {
    val actual = shortcut.withCtrl(ctrl)
    val handler = { event: KeyEvent ->
        if (actual.matches(event)) {
            action()
            consume
        } else false
    }
    return if (ignoreInTextField) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}

/**
 * Runs [action] when [key] is pressed, with no modifier keys, at this element.
 */
fun Modifier.onKeyShortcut(
    key: Key,
    consume: Boolean = true,
    ignoreInTextField: Boolean = false,
    action: () -> Unit,
): Modifier = onKeyShortcut(KeyShortcut(key), false, consume, ignoreInTextField, action)
