/*
 * Supplies private composables that each return one fixed icon from Icons, or a raised text button
 * from IxlavikTheme with a fixed label. Each helper takes no state of its own and just
 * forwards to one library call.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Only this icon gets a modifier: xsmall theme spacing as padding on every side.
 */
@Composable
private fun pushPinIcon() =
    Icons.PushPin(Modifier.padding(IxlavikTheme.spacing.xsmall))

@Composable
private fun openInNewIcon() =
    Icons.OpenInNew()

@Composable
internal fun eveItemInfoIcon() =
    Icons.EveItemInfo()

@Composable
internal fun copyIcon() =
    Icons.Copy()

@Composable
private fun copyWithOptionsIcon() =
    Icons.CopyWithOptions()

@Composable
internal fun editIcon() =
    Icons.Edit()

@Composable
internal fun hashtagIcon() =
    Icons.Hashtag()

@Composable
internal fun duplicateIcon() =
    Icons.Duplicate()

@Composable
internal fun deleteIcon() =
    Icons.Delete()

/**
 * The button's text is always "Import"; the caller's onClick is passed through unchanged.
 */
@Composable
internal fun importButton(onClick: () -> Unit) =
    IxlavikTheme.RaisedButtonWithText("Import", onClick = onClick)

@Composable
private fun importFromPyfaIcon() =
    Icons.ImportFromPyfa()

@Composable
internal fun importFromFileIcon() =
    Icons.ImportFromFile()

@Composable
internal fun pasteIcon() =
    Icons.Paste()

/**
 * Same as the import button, with the label "Export".
 */
@Composable
internal fun exportButton(onClick: () -> Unit) =
    IxlavikTheme.RaisedButtonWithText("Export", onClick = onClick)

@Composable
private fun shareIcon() =
    Icons.Share()
