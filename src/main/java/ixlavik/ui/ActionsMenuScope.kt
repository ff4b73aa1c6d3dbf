/*
 * Builds the items of an actions menu on the shared menu widgets. Every item made through this
 * scope gets the same close callback and the theme's medium key-shortcut width, so callers give
 * only the text, icon, shortcut and action.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import compose.input.KeyShortcut
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.EmptyIcon

class ActionsMenuScope(
    val onCloseMenu: () -> Unit
) {

    @Composable
    fun menuItem(
        text: String,
        enabled: Boolean = true,
        icon: @Composable (() -> Unit)? = EmptyIcon,
        keyShortcut: KeyShortcut? = null,
        reserveSpaceForKeyShortcut: Boolean = false,
        action: () -> Unit
    ) {
        // The close callback and the medium shortcut width come from this scope rather than the
        // caller, so all items in one menu share them.
        MenuItem(
            text,
            enabled,
            icon,
            keyShortcut,
            reserveSpaceForKeyShortcut,
            IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
            onCloseMenu,
            action,
        )
    }

    @Composable
    fun separator() {
        MenuSeparator()
    }
}
