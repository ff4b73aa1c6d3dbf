/*
 * Private composable wrappers for the composition list's actions. Each one returns a single entry
 * of the shared Icons set, so the list's controls refer to icons through these local names.
 * Also the composition list of a tournament, with its actions and their key shortcuts: new,
 * rename in place, duplicate, delete, move up and down, copy as text and paste from text.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.text
import compose.widgets.IconButton
import compose.widgets.ListFocusKeeper
import compose.widgets.ListSelectionModel
import compose.widgets.ListWidget
import compose.widgets.LocalSnackbarHostState
import compose.widgets.moveSelectionWithKeys
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Compositions
import ixlavik.tournaments.compositionFromText
import ixlavik.tournaments.toText
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.ItemNameEditor
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch

@Composable private fun ImportFromFileIcon() = Icons.ImportFromFile()
@Composable private fun PasteIcon() = Icons.Paste()
@Composable private fun CopyIcon() = Icons.Copy()
/**
 * This shares its name with a wrapper in the composition editor. Private top-level declarations
 * are file-scoped, so the two do not clash.
 */
@Composable private fun CopyWithOptionsIcon() = Icons.CopyWithOptions()
@Composable private fun ShareIcon() = Icons.Share()
@Composable private fun MoveUpIcon() = Icons.MoveUp()
@Composable private fun MoveDownIcon() = Icons.MoveDown()
@Composable private fun EditIcon() = Icons.Edit()
@Composable private fun DuplicateIcon() = Icons.Duplicate()
@Composable private fun DeleteIcon() = Icons.Delete()

/**
 * The key shortcuts of the composition list.
 */
internal object CompositionKeyShortcuts {
    val new = KeyShortcut(Key.N, ctrl = true)
    val rename = KeyShortcut(Key.F2)
    val duplicate = KeyShortcut(Key.D, ctrl = true)
    val moveUp = KeyShortcut(Key.DirectionUp, alt = true)
    val moveDown = KeyShortcut(Key.DirectionDown, alt = true)
    val copy = KeyShortcut(Key.C, ctrl = true)
    val paste = KeyShortcut(Key.V, ctrl = true)
}

/**
 * The compositions of the tournament with [tournamentId], the one at [selectedIndex] selected;
 * [select] changes the selection.
 */
@Composable
internal fun CompositionList(
    compositions: Compositions,
    tournamentId: String,
    selectedIndex: Int?,
    select: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A state, so the actions below read the list as it is now: the remembered lambdas that
    // call them keep the list of the composition where the selection last changed.
    val list by rememberUpdatedState(compositions.of(tournamentId))
    val selected = selectedIndex?.takeIf { it in list.indices }
    val eveData = IxlavikContext.eveData
    val clipboard = LocalClipboard.current
    val snackbar = LocalSnackbarHostState.current
    val dialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    var renamedIndex: Int? by remember { mutableStateOf(null) }

    fun edit(change: MutableList<Composition>.() -> Unit) = compositions.update(tournamentId, change)
    fun addAndSelect(index: Int, composition: Composition) {
        edit { add(index, composition) }
        select(index)
    }
    fun new() {
        addAndSelect(list.size, Composition("Composition ${list.size + 1}"))
        renamedIndex = list.size
    }
    fun duplicate(index: Int) = addAndSelect(index + 1, list[index].copy(name = "${list[index].name} (copy)"))
    fun delete(index: Int) = dialogs.showConfirmDialog("Delete \"${list[index].name}\"?", "Delete") {
        edit { removeAt(index) }
        select(null)
    }
    fun move(index: Int, by: Int) {
        if (index + by !in list.indices) return
        edit { add(index + by, removeAt(index)) }
        select(index + by)
    }
    fun copy(index: Int) = coroutineScope.launch {
        clipboard.setClipEntry(ClipEntry(StringSelection(list[index].toText(eveData, IxlavikContext.fits.handles))))
        snackbar.showSnackbar("Copied \"${list[index].name}\"")
    }
    fun paste() {
        val composition = clipboard.text?.let { compositionFromText(it, eveData, IxlavikContext.fits.handles) }
        if (composition == null) coroutineScope.launch { snackbar.showSnackbar("The clipboard holds no composition") }
        else addAndSelect(list.size, composition)
    }

    val selection = ListSelectionModel({ selected }, { select(it); true }, { list.indices })
    // A rename ended by Enter or Esc leaves the focus with the list, as it was before the rename
    val focusKeeper = remember { ListFocusKeeper() }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall)) {
        ListWidget(
            Modifier.fillMaxWidth().weight(1f).then(focusKeeper.modifier).moveSelectionWithKeys(selection)
                .onKeyShortcut(CompositionKeyShortcuts.new) { new() }
                .onKeyShortcut(CompositionKeyShortcuts.rename) { renamedIndex = selected }
                .onKeyShortcut(CompositionKeyShortcuts.duplicate) { selected?.let(::duplicate) }
                .onKeyShortcut(KeyShortcut.deleteItem) { selected?.let(::delete) }
                .onKeyShortcut(CompositionKeyShortcuts.moveUp) { selected?.let { move(it, -1) } }
                .onKeyShortcut(CompositionKeyShortcuts.moveDown) { selected?.let { move(it, 1) } }
                .onKeyShortcut(CompositionKeyShortcuts.copy) { selected?.let(::copy) }
                .onKeyShortcut(CompositionKeyShortcuts.paste) { paste() },
            itemSelectionModel = selection,
        ) {
            itemsIndexed(list) { index, composition ->
                val rowModifier = Modifier.fillMaxWidth().padding(vertical = IxlavikTheme.spacing.xxsmall)
                if (renamedIndex == index)
                    ItemNameEditor(composition.name, rowModifier, onRename = { name -> edit { set(index, this[index].copy(name = name)) } }) {
                        renamedIndex = null
                        focusKeeper.regain()
                    }
                else
                    Text(composition.name, rowModifier, maxLines = 1)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
            val enabled = selected != null
            IconButton(::new, Modifier.tooltip("New composition")) { Icons.Add() }
            IconButton({ renamedIndex = selected }, Modifier.tooltip("Rename"), enabled) { EditIcon() }
            IconButton({ selected?.let(::duplicate) }, Modifier.tooltip("Duplicate"), enabled) { DuplicateIcon() }
            IconButton({ selected?.let(::delete) }, Modifier.tooltip("Delete"), enabled) { DeleteIcon() }
            IconButton({ selected?.let { move(it, -1) } }, Modifier.tooltip("Move up"), enabled) { MoveUpIcon() }
            IconButton({ selected?.let { move(it, 1) } }, Modifier.tooltip("Move down"), enabled) { MoveDownIcon() }
            IconButton({ selected?.let(::copy) }, Modifier.tooltip("Copy as text"), enabled) { CopyIcon() }
            IconButton(::paste, Modifier.tooltip("Paste from text")) { PasteIcon() }
        }
    }
}
