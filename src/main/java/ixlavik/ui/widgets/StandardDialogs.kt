/*
 * Dialogs shown inside the window: InnerDialog, a titled dialog with confirm and dismiss buttons,
 * and StandardDialogs, which any part of the UI uses (through LocalStandardDialogs) to ask for
 * confirmation or show a message; ProvideStandardDialogs shows them.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.*
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.IconButton
import eve.data.ModuleSlotType
import ixlavik.ui.*

/**
 * A dialog titled [title] showing [content] over the window. The confirm button (or Enter) runs
 * [onConfirm] and closes the dialog through [onDismiss], as do the dismiss button (shown when
 * [dismissText] is given), the close icon and Escape, without confirming.
 * [footerContent] goes at the start of the button row.
 */
@Composable
fun InnerDialog(
    title: String,
    confirmText: String,
    dismissText: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmButtonEnabled: Boolean = true,
    footerContent: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    val confirm = {
        onConfirm()
        onDismiss()
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            Modifier.widthIn(min = 320.dp).onKeyShortcut(KeyShortcut.anyEnter()) { if (confirmButtonEnabled) confirm() },
            shape = IxlavikTheme.shapes.smallCorners,
            elevation = 8.dp,
        ) {
            Column(
                Modifier.padding(IxlavikTheme.spacing.edgeMargins),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), style = IxlavikTheme.textStyles.mediumHeading)
                    IconButton(onClick = onDismiss, content = closeIcon)
                }
                content()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    footerContent()
                    Spacer(Modifier.weight(1f))
                    if (dismissText != null) IxlavikTheme.FlatButtonWithText(dismissText, onClick = onDismiss)
                    IxlavikTheme.RaisedButtonWithText(confirmText, enabled = confirmButtonEnabled, onClick = confirm)
                }
            }
        }
    }
}

/**
 * Shows the standard dialogs; one at a time.
 */
class StandardDialogs internal constructor() {

    internal var shown: (@Composable () -> Unit)? by mutableStateOf(null)

    private fun dismiss() {
        shown = null
    }

    /**
     * Asks [text]; [confirmText] confirms and runs [onConfirm].
     */
    fun showConfirmDialog(text: String, confirmText: String = "OK", onConfirm: () -> Unit) {
        shown = { InnerDialog(text, confirmText, "Cancel", onConfirm, ::dismiss) {} }
    }

    /**
     * Shows [message] under [title] until the user closes it.
     */
    fun showMessage(title: String, message: String) {
        shown = { InnerDialog(title, "OK", null, {}, ::dismiss) { Text(message) } }
    }

    /**
     * Says that no more module effects of [slotType] modules can be added, because the auxiliary
     * fit that carries them has no free slot of that kind left.
     */
    fun showAuxModuleLimitReachedMessage(slotType: ModuleSlotType) = showMessage(
        "Module effect limit reached",
        "There is no room for another ${slotType.lowercaseName} slot module effect.",
    )
}

val LocalStandardDialogs = staticCompositionLocalOf<StandardDialogs> { error("No standard dialogs provided") }

/**
 * Gives [content] the standard dialogs and shows the one that is open.
 */
@Composable
fun ProvideStandardDialogs(content: @Composable () -> Unit) {
    val dialogs = remember { StandardDialogs() }
    CompositionLocalProvider(LocalStandardDialogs provides dialogs) {
        content()
        dialogs.shown?.invoke()
    }
}
