/*
 * The parts of menus: items with an icon, text and key shortcut, headings, separators, and the
 * empty icon that keeps items without an icon aligned with those that have one.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.utils.HSpacer
import ixlavik.ui.IxlavikTheme

private val MenuIconSize = 20.dp

/**
 * An icon that shows nothing, taking an icon's room.
 */
val EmptyIcon: @Composable () -> Unit = { Spacer(Modifier.size(MenuIconSize)) }

/**
 * A menu item showing [icon], [text] and [keyShortcut]; choosing it closes the menu
 * ([onCloseMenu]) and runs [action]. The shortcut column is [keyShortcutWidth] wide, and kept even
 * without a shortcut when [reserveSpaceForKeyShortcut], so the items of a menu line up.
 */
@Composable
fun MenuItem(
    text: String,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = EmptyIcon,
    keyShortcut: KeyShortcut? = null,
    reserveSpaceForKeyShortcut: Boolean = false,
    keyShortcutWidth: Dp = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
    onCloseMenu: () -> Unit,
    action: () -> Unit,
) {
    DropdownMenuItem(
        onClick = {
            onCloseMenu()
            action()
        },
        enabled = enabled,
    ) {
        if (icon != null) {
            Box(Modifier.size(MenuIconSize)) { icon() }
            HSpacer(IxlavikTheme.spacing.small)
        }
        Text(text, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (keyShortcut != null || reserveSpaceForKeyShortcut) {
            Text(
                keyShortcut?.displayString() ?: "",
                Modifier.width(keyShortcutWidth).padding(start = IxlavikTheme.spacing.medium),
                style = IxlavikTheme.textStyles.detailedText(),
                textAlign = TextAlign.End,
                maxLines = 1,
            )
        }
    }
}

/**
 * A heading over the menu items that follow, after a separator when [withSeparator].
 */
@Composable
fun MenuItemHeading(text: String, withSeparator: Boolean = true) {
    if (withSeparator) MenuSeparator()
    Text(
        text,
        Modifier.padding(horizontal = IxlavikTheme.spacing.large, vertical = IxlavikTheme.spacing.xxsmall),
        style = IxlavikTheme.textStyles.caption.merge(IxlavikTheme.textStyles.detailedText()),
    )
}

/**
 * A line between groups of menu items.
 */
@Composable
fun MenuSeparator() = Divider(Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall))
