/*
 * The actions of a fit editor slot row: its context menu's entries, each also done by its key
 * shortcut while the row has focus. The companion builds the actions the slots share: copying,
 * cutting and pasting the slot's item as text, clearing the slot, moving it, adding or removing
 * one more of its item, toggling it, showing its info, adding it to the cargohold, and editing
 * the price the user gives its type.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.awtClipboard
import compose.input.KeyShortcut
import compose.utils.text
import eve.data.EveData
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.*
import java.awt.datatransfer.StringSelection

/**
 * A slot row action named [displayName], done by [action] (only when [enabledByDefault]), also on
 * the key shortcut [shortcuts].
 */
open class SlotContextAction(
    override val displayName: String,
    override val enabledByDefault: Boolean = true,
    override val icon: (@Composable () -> Unit)? = null,
    shortcuts: KeyShortcut? = null,
    private val action: () -> Unit,
) : SlotRowAction {

    override val shortcuts: List<KeyShortcut> = listOfNotNull(shortcuts)

    override fun perform() {
        if (enabledByDefault) action()
    }

    companion object {

        /** A line between the menu's entries. */
        val separator: SlotContextAction = object : SlotContextAction("", false, action = {}) {
            override val isSeparator get() = true
        }

        fun clear(clear: () -> Unit) =
            SlotContextAction("Remove", icon = { Icons.Remove() }, shortcuts = FitEditorKeyShortcuts.clearSlot, action = clear)

        fun copyToClipboard(clipboard: Clipboard, text: () -> String) =
            SlotContextAction("Copy", icon = { Icons.Copy() }, shortcuts = FitEditorKeyShortcuts.copy) {
                clipboard.setText(text())
            }

        fun cutToClipboard(clipboard: Clipboard, clear: () -> Unit, prepare: () -> String) =
            SlotContextAction("Cut", shortcuts = FitEditorKeyShortcuts.cut) {
                clipboard.setText(prepare())
                clear()
            }

        /**
         * Pastes the clipboard's text, when [parse] makes an item of it, through [onFit].
         */
        fun <T : Any> pasteFromClipboard(clipboard: Clipboard, parse: EveData.(String) -> T?, onFit: (T) -> Unit) =
            SlotContextAction("Paste", icon = { Icons.Paste() }, shortcuts = FitEditorKeyShortcuts.paste) {
                clipboard.text?.let { IxlavikContext.eveData.parse(it.trim()) }?.let(onFit)
            }

        fun moveSlotUp(enabled: Boolean, moveUp: () -> Unit) =
            SlotContextAction("Move Up", enabled, { Icons.MoveUp() }, FitEditorKeyShortcuts.moveSlotUp, moveUp)

        fun moveSlotDown(enabled: Boolean, moveDown: () -> Unit) =
            SlotContextAction("Move Down", enabled, { Icons.MoveDown() }, FitEditorKeyShortcuts.moveSlotDown, moveDown)

        /** Adds one more of the slot's item, through [addAmount]. */
        fun addOneItem(addAmount: (Int) -> Unit, enabled: Boolean = true) =
            object : SlotContextAction("Add One", enabled, { Icons.Add() }, action = { addAmount(1) }) {
                override val shortcuts = FitEditorKeyShortcuts.addOneItem
            }

        /** Removes one of the slot's item, through [addAmount]. */
        fun removeOneItem(addAmount: (Int) -> Unit, enabled: Boolean = true) =
            SlotContextAction("Remove One", enabled, shortcuts = FitEditorKeyShortcuts.removeOneItem) { addAmount(-1) }

        fun toggleEnabledState(toggle: () -> Unit) =
            SlotContextAction("Toggle Enabled", shortcuts = FitEditorKeyShortcuts.toggleEnabledState, action = toggle)

        fun showInfo(windowManager: IxlavikWindowManager, item: EveItem<*>) =
            SlotContextAction("Show Info", icon = { Icons.EveItemInfo() }) { windowManager.showItemInfo(item.type) }

        /** Adds one of [type] to [fit]'s cargohold, to the items of that type there if any. */
        fun addToCargo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit, type: EveItemType) =
            SlotContextAction("Add to Cargohold") { undoRedoQueue.performAndAppend(bulkAddCargoAction(fit, listOf(type to 1))) }

        /**
         * The action that opens a dialog editing the price the user gives [type], in place of its
         * market price.
         */
        @Composable
        fun rememberEditPriceOverride(type: EveItemType): SlotContextAction {
            var dialogShown by remember(type) { mutableStateOf(false) }
            val prices = IxlavikContext.eveItemPrices
            if (dialogShown && prices != null) {
                val priceState = rememberIskTextFieldState(prices[type])
                InnerDialog(
                    title = "Price of ${type.name}",
                    confirmText = "Set",
                    dismissText = "Cancel",
                    onConfirm = { priceState.value?.let { prices.setOverride(type, it) } },
                    onDismiss = { dialogShown = false },
                    confirmButtonEnabled = (priceState.value ?: -1.0) >= 0,
                    footerContent = {
                        if (prices.isOverriden(type)) {
                            IxlavikTheme.FlatButtonWithText("Use Market Price") {
                                prices.removeOverride(type)
                                dialogShown = false
                            }
                        }
                    },
                ) {
                    IskTextField(priceState, constraint = { it >= 0 })
                }
            }
            return remember(type, prices) {
                SlotContextAction("Edit Price…", prices != null, { Icons.Prices() }) { dialogShown = true }
            }
        }
    }
}

private fun Clipboard.setText(text: String) {
    awtClipboard?.setContents(StringSelection(text), null)
}

/**
 * Does the first of these actions whose key shortcut is pressed while this element has focus.
 */
fun List<SlotContextAction>.toModifier(): Modifier = Modifier.onKeyEvent { event ->
    val action = firstOrNull { action -> action.shortcuts.any { it.matches(event) } }
    action?.perform()
    action != null
}

/**
 * The menu entry of [action], showing its key shortcut (or keeping room for one, so the entries
 * line up, when [showsKeyShortcuts]); choosing it closes the menu.
 */
@Composable
fun MenuItem(action: SlotContextAction, showsKeyShortcuts: Boolean, closeMenu: () -> Unit) = MenuItem(
    action.displayName,
    enabled = action.enabledByDefault,
    icon = action.icon ?: EmptyIcon,
    keyShortcut = action.shortcuts.firstOrNull(),
    reserveSpaceForKeyShortcut = showsKeyShortcuts,
    onCloseMenu = closeMenu,
    action = action::perform,
)
