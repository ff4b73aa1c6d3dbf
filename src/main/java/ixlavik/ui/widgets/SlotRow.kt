/*
 * A slot row of the fit editor's grid: it shows the slot's content, or an editor for it, and has
 * a context menu of actions, some of which also have key shortcuts. The row takes focus when
 * pressed, which highlights it and gives it the keys; Enter or a double click opens the editor,
 * and a right click the context menu. A slot whose item is illegal shows in the error colour, with
 * the reason as its tooltip.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.*
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.*
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.tooltip
import compose.widgets.GridScope
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

/**
 * An entry of a slot row's context menu, which its [shortcuts] also perform while the row has
 * focus; or, when [isSeparator], a line between entries.
 */
interface SlotRowAction {
    val displayName: String
    val icon: (@Composable () -> Unit)?
    val shortcuts: List<KeyShortcut>
    val enabledByDefault: Boolean
    val isSeparator: Boolean get() = false

    /** Does what the entry says. */
    fun perform()
}

private const val DoubleClickMillis = 400L

/** Takes the focus of a slot row that leaves while it has it, so that the keys of the rows' container keep working. */
val LocalSlotRowFocusHeir = staticCompositionLocalOf<FocusRequester?> { null }

/**
 * The slot row at the grid's current row index, showing [slotContent], or [editingContent] while
 * the slot is being edited, until it calls the function it is given. [keyShortcuts] handle keys
 * while the row has focus, as do the shortcuts of [contextActions], which the context menu lists
 * followed by [extraContextMenuEntries]. [reorderModifier] lets the row be dragged.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    reorderModifier: Modifier = Modifier,
    contextActions: List<SlotRowAction> = emptyList(),
    keyShortcuts: Modifier = Modifier,
    illegalFittingReason: String? = null,
    extraContextMenuEntries: (@Composable ColumnScope.(closeMenu: () -> Unit) -> Unit)? = null,
    editingContent: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
    slotContent: @Composable GridScope.GridRowScope.() -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    var wasEdited by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusHeir = LocalSlotRowFocusHeir.current
    val isGone = remember { Ref.BooleanRef() }
    DisposableEffect(Unit) { onDispose { isGone.element = true } }

    if (editing) {
        row(modifier) {
            editingContent {
                editing = false
                wasEdited = true
            }
        }
        return
    }
    // Focus comes back to the row when editing ends, so the keys keep working on it.
    LaunchedEffect(wasEdited) {
        if (wasEdited) focusRequester.requestFocus()
        wasEdited = false
    }

    val colors = IxlavikTheme.colors.base()
    var lastPrimaryPress = 0L
    row(
        modifier
            .heightIn(min = IxlavikTheme.sizes.fitEditorSlotRowHeight)
            .then(reorderModifier)
            .background(if (focused) colors.primary.copy(alpha = 0.2f) else Color.Transparent)
            .then(if (illegalFittingReason != null) Modifier.tooltip(illegalFittingReason) else Modifier)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type != PointerEventType.Press) continue
                        focusRequester.requestFocus()
                        val time = event.changes.first().uptimeMillis
                        when (event.button) {
                            PointerButton.Secondary -> menuOpen = true
                            PointerButton.Primary -> {
                                if (time - lastPrimaryPress < DoubleClickMillis) editing = true
                                lastPrimaryPress = time
                            }
                            else -> Unit
                        }
                    }
                }
            }
            .onKeyEvent { event ->
                val action = contextActions.firstOrNull { action -> action.shortcuts.any { it.matches(event) } }
                action?.perform()
                action != null
            }
            .then(keyShortcuts)
            .onKeyShortcut(KeyShortcut.anyEnter()) { editing = true }
            .focusRequester(focusRequester)
            .onFocusChanged {
                // Once the event is over, a row that lost the focus by leaving (such as an item undone) hands it on
                if (focused && !it.hasFocus) SwingUtilities.invokeLater { if (isGone.element) focusHeir?.requestFocus() }
                focused = it.hasFocus
            }
            .focusable()
    ) {
        val contentColor = if (illegalFittingReason != null) colors.errorContent else LocalContentColor.current
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            slotContent()
        }
    }

    CursorDropdownMenu(menuOpen, onDismissRequest = { menuOpen = false }) {
        val closeMenu = { menuOpen = false }
        val showShortcuts = contextActions.any { it.shortcuts.isNotEmpty() }
        for (action in contextActions) {
            if (action.isSeparator) MenuSeparator()
            else MenuItem(
                action.displayName,
                enabled = action.enabledByDefault,
                icon = action.icon ?: EmptyIcon,
                keyShortcut = action.shortcuts.firstOrNull(),
                reserveSpaceForKeyShortcut = showShortcuts,
                onCloseMenu = closeMenu,
                action = action::perform,
            )
        }
        extraContextMenuEntries?.invoke(this, closeMenu)
    }
}
