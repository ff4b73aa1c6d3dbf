/*
 * The list of the user's fits, searchable by fit name, ship name and tag, with the actions on
 * fits: new (a dialog choosing the ship type and name), rename in place, edit tags, duplicate,
 * delete, copy as EFT text, paste from the clipboard, import from and export to a file, and the
 * ship's info. Selecting a fit opens it in the main window.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.tooltip
import compose.widgets.IconButton
import compose.widgets.ListFocusKeeper
import compose.widgets.ListWidget
import compose.widgets.LocalSnackbarHostState
import compose.widgets.moveSelectionWithKeys
import eve.data.types.ShipType
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.formats.eftText
import ixlavik.formats.fitFromEft
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.ItemSelectionField
import ixlavik.ui.widgets.ItemSelectionTextFieldProvider
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.TextField
import ixlavik.utils.ItemNameEditor
import java.io.File
import kotlinx.coroutines.launch

/**
 * Whether a fit matches the search [query]: by its name, its ship's name or one of its tags.
 */
internal fun FitHandle.matches(query: String): Boolean {
    // Splits the query on spaces into lowercase words. A fit matches when each word appears as a
    // substring somewhere in its name, ship name and tags joined together, so "rif pvp" matches a
    // Rifter fit tagged "PvP". A blank query gives no words, and all() is then true, so every fit
    // matches.
    val words = query.trim().lowercase().split(' ').filter { it.isNotEmpty() }
    // A ship type missing from the game data adds an empty name rather than failing.
    val shipName = IxlavikContext.eveData.shipTypeOrNull(shipTypeId)?.name.orEmpty()
    val text = (listOf(name, shipName) + tags).joinToString(" ").lowercase()
    return words.all { it in text }
}

/**
 * The fit list, whose selection opens fits through [onFitSelected]; [fitToSelect] is selected when
 * it is set (by the fit opener) and the list holds it, and reported through [onFitSelected] then.
 */
@Composable
internal fun FitList(fitToSelect: FitHandle?, onFitSelected: (FitHandle?) -> Unit, modifier: Modifier = Modifier) {
    val fits = IxlavikContext.fits
    val queryState = rememberTextFieldState()
    val lazyListState = rememberLazyListState()
    // Remembered once. The lambdas read the query text and fits.handles when they are called, not
    // when they are created, so the remembered state is not frozen to the first values.
    val state = remember {
        FitListState({ fits.handles.filter { it.matches(queryState.text.toString()) } }, { queryState.text.isEmpty() }, lazyListState)
    }
    // startRenaming runs inside a coroutine launched later, and this gives it the state current at
    // that time.
    val currentState = rememberUpdatedState(state)
    // Keyed on the filtered handles, so it runs again each time that list changes, passing along
    // the query that produced it.
    LaunchedEffect(state.fitHandles) { state.onFitHandlesComputed(queryState.text.toString()) }
    val selected = state.selectedFitHandle
    // Reports each change of selection to the caller, including null when nothing is selected.
    LaunchedEffect(selected) { onFitSelected(selected) }
    // Runs again when the requested fit or the filtered list changes. If the fit is not in the
    // filtered list, indexOf gives -1 and nothing happens, so a fit hidden by the search is not
    // selected.
    LaunchedEffect(fitToSelect, state.fitHandles) {
        state.fitHandles.indexOf(fitToSelect).takeIf { it >= 0 }?.let { state.selectionModel.select(it); onFitSelected(fitToSelect) }
    }
    val fitOpener = LocalFitOpener.current

    val coroutineScope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val snackbar = LocalSnackbarHostState.current
    val dialogs = LocalStandardDialogs.current
    var showNewFitDialog by remember { mutableStateOf(false) }
    var shipInfoType by remember { mutableStateOf<ShipType?>(null) }
    // A rename ended by Enter or Esc leaves the focus with the list, as it was before the rename
    val focusKeeper = remember { ListFocusKeeper() }

    // Opens the fit first, then marks it for renaming through the current state in a coroutine.
    // Duplicating and pasting use this, so a new fit opens with its name ready to edit.
    fun startRenaming(handle: FitHandle) {
        fitOpener.openFit(handle)
        coroutineScope.launch { markFitHandleBeingRenamed(handle, currentState) }
    }

    // Showing a snackbar suspends, so each message gets its own coroutine in the composable's
    // scope.
    fun message(text: String) = coroutineScope.launch { snackbar.showSnackbar(text) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        // Its content, the snackbar of the list's messages, shows at the list's top
        val fitCopier = rememberFitCopier()
        SearchField(queryState, Modifier.fillMaxWidth(), placeholderText = "Search fits")
        // Arrow keys move the selection, F2 starts renaming in place, and the delete shortcut asks
        // before deleting; each does nothing without a selection. The focusKeeper modifier is what
        // lets an ended rename hand the focus back to this list.
        ListWidget(
            Modifier.fillMaxWidth().weight(1f).then(focusKeeper.modifier).moveSelectionWithKeys(state.selectionModel)
                .onKeyShortcut(Key.F2) { selected?.let { state.fitHandleBeingRenamed = it } }
                .onKeyShortcut(KeyShortcut.deleteItem) { selected?.let { deleteFit(it, dialogs, coroutineScope) } },
            lazyListState,
            state.selectionModel,
        ) {
            // Rows are keyed by fit id, so a row keeps its own state, such as an open name editor,
            // when filtering moves it to another position.
            itemsIndexed(state.fitHandles, key = { _, handle -> handle.fitId }) { _, handle ->
                FitRow(handle, state, focusKeeper::regain)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ showNewFitDialog = true }, Modifier.tooltip("New fit")) { Icons.Add() }
            IconButton({ selected?.let { state.fitHandleBeingRenamed = it } }, Modifier.tooltip("Rename (F2)"), enabled = selected != null) { editIcon() }
            IconButton({ state.fitHandleForTagEditing = selected }, Modifier.tooltip("Edit tags"), enabled = selected != null) { hashtagIcon() }
            IconButton({ selected?.let { startRenaming(fits.duplicate(it)) } }, Modifier.tooltip("Duplicate"), enabled = selected != null) { duplicateIcon() }
            IconButton({ selected?.let { deleteFit(it, dialogs, coroutineScope) } }, Modifier.tooltip("Delete"), enabled = selected != null) { deleteIcon() }
            IconButton({ selected?.let(fitCopier::copy) }, Modifier.tooltip("Copy as EFT text"), enabled = selected != null) { copyIcon() }
            IconButton({
                coroutineScope.launch {
                    // A pasted fit is opened and put into renaming; on failure, the failure text
                    // is shown as a snackbar message.
                    val result = importFitFromClipboard(clipboard)
                    if (result.isSuccess) startRenaming(result.value()) else message(result.failure())
                }
            }, Modifier.tooltip("Paste fit from the clipboard")) { pasteIcon() }
            // If the selected fit's ship type is not in the game data, shipInfoType stays null and
            // no dialog appears.
            IconButton({ shipInfoType = selected?.let { IxlavikContext.eveData.shipTypeOrNull(it.shipTypeId) } },
                Modifier.tooltip("Ship info"), enabled = selected != null) { eveItemInfoIcon() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            importButton {
                coroutineScope.launch {
                    // Only .txt and .cfg files are offered. Cancelling the picker returns null and
                    // ends the coroutine.
                    val file = FileKit.openFilePicker(FileKitType.File(listOf("txt", "cfg"))) ?: return@launch
                    // fitFromEft gives null for text that is not an EFT fit; otherwise the fit is
                    // added to the repository and opened.
                    val storedFit = fitFromEft(IxlavikContext.eveData, File(file.path).readText())
                    if (storedFit == null) message("The file doesn't hold a fit in EFT format")
                    else fitOpener.openFit(fits.add(storedFit))
                }
            }
            exportButton {
                // Does nothing without a selection. The save dialog suggests the fit's name with a
                // .txt extension, and cancelling writes nothing.
                val handle = selected ?: return@exportButton
                coroutineScope.launch {
                    val file = FileKit.openFileSaver(handle.name, "txt") ?: return@launch
                    File(file.path).writeText(eftText(IxlavikContext.eveData, handle.storedFit))
                    message("Exported \"${handle.name}\"")
                }
            }
        }
    }

    // The dialogs are composed after the column, outside its layout. Each one shows while its
    // state is set, and dismissing it clears that state.
    if (showNewFitDialog)
        NewFitDialog(null, onDismiss = { showNewFitDialog = false }) { shipType, name ->
            fitOpener.openFit(fits.add(shipType, name))
        }
    // Clearing fitHandleForTagEditing is what closes the tags dialog, whether the user saved or
    // cancelled.
    state.fitHandleForTagEditing?.let { handle -> TagsDialog(handle) { state.fitHandleForTagEditing = null } }
    shipInfoType?.let { shipType ->
        InnerDialog(shipType.name, "Close", null, {}, { shipInfoType = null }) {
            EveItemTypeInfo(shipType, listOf(ItemInfoPage.overview, ItemInfoPage.attributes, ItemInfoPage.skillRequirements),
                IxlavikTheme.colors.base().background, Modifier.width(480.dp).height(420.dp))
        }
    }
}

/**
 * The fit is removed only after the user confirms, in a coroutine of the given scope.
 */
private fun deleteFit(handle: FitHandle, dialogs: ixlavik.ui.widgets.StandardDialogs, scope: kotlinx.coroutines.CoroutineScope) =
    dialogs.showConfirmDialog("Delete \"${handle.name}\"?", "Delete") { scope.launch { IxlavikContext.fits.remove(handle) } }

@Composable
private fun FitRow(handle: FitHandle, state: FitListState, onRenameEnded: () -> Unit) {
    val shipType = IxlavikContext.eveData.shipTypeOrNull(handle.shipTypeId)
    Row(
        Modifier.fillMaxWidth().padding(vertical = IxlavikTheme.spacing.xxsmall),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With an unknown ship type, the row has no icon and its caption shows only the tags.
        shipType?.let { Icons.EveItemType(it, Modifier.size(24.dp)) }
        Column(Modifier.weight(1f)) {
            // Only the row whose handle equals fitHandleBeingRenamed shows the editor. Ending the
            // edit clears that mark and calls onRenameEnded so the list gets the focus back.
            if (state.fitHandleBeingRenamed == handle)
                ItemNameEditor(handle.name, Modifier.fillMaxWidth(), onRename = { IxlavikContext.fits.rename(handle, it) }) {
                    state.fitHandleBeingRenamed = null
                    onRenameEnded()
                }
            else
                Text(handle.name, maxLines = 1)
            // The ship name comes first, then each tag prefixed with "#", separated by two spaces,
            // as in "Rifter  #pvp  #solo".
            Text(
                (listOfNotNull(shipType?.name) + handle.tags.map { "#$it" }).joinToString("  "),
                style = IxlavikTheme.textStyles.caption,
                maxLines = 1,
            )
        }
    }
}

/**
 * The dialog making a new fit: the ship type (unless [forcedShipType] fixes it) and the name.
 */
@Composable
internal fun NewFitDialog(forcedShipType: ShipType?, onDismiss: () -> Unit, onCreate: (ShipType, String) -> Unit) {
    // Starts as forcedShipType, which is null when the user may choose, so Create stays disabled
    // until a ship type is picked.
    var shipType by remember { mutableStateOf(forcedShipType) }
    val nameState = rememberTextFieldState()
    val shipTypeFocusRequester = remember { FocusRequester() }
    val fitNameFocusRequester = remember { FocusRequester() }
    // A blank name falls back to the ship type's name: leaving the name empty for a Rifter creates
    // a fit named "Rifter".
    InnerDialog(
        "New Fit", "Create", "Cancel",
        onConfirm = { shipType?.let { onCreate(it, nameState.text.toString().ifBlank { it.name }) } },
        onDismiss = onDismiss,
        confirmButtonEnabled = shipType != null,
    ) {
        Column(Modifier.width(360.dp).padding(IxlavikTheme.spacing.medium), verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            // With a forced ship type, the field is read-only and preset. Picking a suggested ship
            // moves the focus to the name field so the name can be typed next.
            ItemSelectionField(
                IxlavikContext.eveData.shipTypes.associateBy { it.name },
                Modifier.fillMaxWidth().focusRequester(shipTypeFocusRequester),
                readOnly = forcedShipType != null,
                initialItem = forcedShipType,
                autoSuggest = IxlavikContext.autoSuggest.shipTypes,
                onItemSelected = { shipType = it },
                onSuggestedItemSelected = { fitNameFocusRequester.requestFocus() },
                textFieldProvider = ItemSelectionTextFieldProvider.TextField { Text("Ship type") },
            )
            TextField(nameState, Modifier.fillMaxWidth().focusRequester(fitNameFocusRequester), label = { Text("Fit name") })
        }
    }
    val focus = remember { NewFitDialogFocusLambda(forcedShipType, shipTypeFocusRequester, fitNameFocusRequester) }
    // Sets the initial focus once, when the dialog first composes.
    LaunchedEffect(Unit) { focus() }
}

/**
 * The dialog editing a fit's tags, given separated by commas.
 */
@Composable
private fun TagsDialog(handle: FitHandle, onDismiss: () -> Unit) {
    // The field starts with the current tags joined by ", ".
    val tagsState = rememberTextFieldState(handle.tags.joinToString(", "))
    // On save, the text is split on commas, each piece is trimmed, and empty pieces and duplicates
    // are dropped. For example, "pvp, , solo,pvp" becomes [pvp, solo]. Duplicates count only with
    // the same letter case.
    InnerDialog(
        "Tags of \"${handle.name}\"", "Save", "Cancel",
        onConfirm = { IxlavikContext.fits.setTags(handle, tagsState.text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()) },
        onDismiss = onDismiss,
    ) {
        TextField(tagsState, Modifier.width(360.dp).padding(IxlavikTheme.spacing.medium), label = { Text("Tags, separated by commas") })
    }
}
