/*
 * Tests key shortcut matching and the window-wide manager that dispatches shortcuts to the
 * composables that registered them.
 */
package compose.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.KeyShortcutsManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// Key events are made with the constructor Compose keeps for its own tests.
@OptIn(InternalComposeUiApi::class)
class KeyShortcutTest {

    /**
     * Builds a key press, with Ctrl held only when asked. The other modifiers keep the
     * constructor's defaults.
     */
    private fun press(key: Key, ctrl: Boolean = false) = KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl)

    @Test
    fun `a shortcut matches its keys pressed with exactly its modifiers`() {
        val enter = KeyShortcut.anyEnter()
        // One shortcut covers both Enter keys, so the main Enter and the keypad Enter each match.
        assertTrue(enter.matches(press(Key.Enter)) && enter.matches(press(Key.NumPadEnter)))
        assertFalse(enter.matches(press(Key.Enter, ctrl = true)), "Ctrl+Enter is another shortcut")
        // Only KeyDown events match, so releasing the key does nothing.
        assertFalse(enter.matches(KeyEvent(Key.Enter, KeyEventType.KeyUp)), "releases don't trigger")
        // withCtrl gives a shortcut that needs Ctrl. Its displayString puts the modifier before
        // the key, joined by "+".
        assertTrue(enter.withCtrl(true).matches(press(Key.Enter, ctrl = true)))
        assertEquals("Ctrl+Enter", enter.withCtrl(true).displayString())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the manager runs the newest registration while it is composed`() = runComposeUiTest {
        val manager = KeyShortcutsManager()
        val calls = mutableListOf<String>()
        var showSecond by mutableStateOf(true)
        val ctrlF = KeyShortcut(Key.F, ctrl = true)
        // Both blocks register the same shortcut, and the second is composed after the first. Once
        // composition has run, each press below records which handler ran.
        setContent {
            manager.register(ctrlF) { calls += "first" }
            if (showSecond) manager.register(ctrlF) { calls += "second" }
        }
        // process returns true when some registration handles the event. Here the newer one does,
        // and it records "second".
        assertTrue(manager.process(press(Key.F, ctrl = true)))
        // Without Ctrl the event matches no registration, so process returns false and nothing is
        // recorded.
        assertFalse(manager.process(press(Key.F)))
        // waitForIdle lets the recomposition run and drop the second registration, so the next
        // Ctrl+F reaches the first handler.
        showSecond = false
        waitForIdle()
        manager.process(press(Key.F, ctrl = true))
        // One call per handled press, in order: the newer registration first, then the older one
        // after the newer leaves the composition.
        assertEquals(listOf("second", "first"), calls)
    }
}
