/*
 * Private composables for the tournament window. One renders the composition key-shortcuts tooltip
 * body through KeyShortcutsTooltip. The rest wrap single entries of the shared Icons set.
 * Also the tournament window: the active tournament chosen at its top, the tournament's
 * compositions beside the editor of the selected one, and the key shortcuts' tooltip.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.tooltip
import compose.widgets.IconButton
import compose.widgets.LocalSnackbarHostState
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.tournaments.Compositions
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.SecondaryWindow
import ixlavik.ui.edgeMargins
import ixlavik.ui.fiteditor.FitEditorKeyShortcuts
import ixlavik.ui.Icons
import ixlavik.ui.widgets.KeyShortcutsTooltip
import ixlavik.ui.widgets.ThreePanelScaffold

@Composable
private fun KeyShortcutsTooltipContent() {
	// The tooltip's rows come entirely from COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS, so it
	// shows whatever that constant holds.
	KeyShortcutsTooltip(COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
}

@Composable private fun CopyIcon() = Icons.Copy()
@Composable private fun CopyWithOptionsIcon() = Icons.CopyWithOptions()
@Composable private fun ShareIcon() = Icons.Share()
@Composable private fun GraphsIcon() = Icons.Graphs()
@Composable private fun SpeedIcon() = Icons.Speed()
@Composable private fun PricesIcon() = Icons.Prices()
@Composable private fun ApplyCrossFitFriendlyEffectsIcon() = Icons.ApplyCrossFitFriendlyEffects()

/** The name of the tournament window, under which its state is kept. */
const val TOURNAMENTS_WINDOW = "tournaments"

/** The key shortcuts of the tournament window, and what each does. */
internal val COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS: List<Pair<String, String>> = with(CompositionKeyShortcuts) {
	listOf(
		new.displayString() to "New composition",
		rename.displayString() to "Rename",
		duplicate.displayString() to "Duplicate",
		KeyShortcut.deleteItem.displayString() to "Delete",
		"${moveUp.displayString()} / ${moveDown.displayString()}" to "Move up / down",
		copy.displayString() to "Copy as text",
		paste.displayString() to "Paste from text",
		FitEditorKeyShortcuts.togglePriceColumnKey.displayString() to "Show or hide prices",
	)
}

// Shows or hides the composition editor's prices.
private fun togglePrices() = IxlavikContext.settings.prices.showInCompositionEditorState.let { it.value = !it.value }

/**
 * The tournament window, while it is open.
 */
@Composable
fun TournamentWindow() = SecondaryWindow(TOURNAMENTS_WINDOW, "Tournaments", DpSize(1100.dp, 700.dp)) {
	TournamentWindowContent(remember { Compositions.load(IxlavikPaths.COMPOSITIONS_FILE) })
}

/**
 * The active tournament's choice, and its [compositions] in their list and editor.
 */
@Composable
fun TournamentWindowContent(compositions: Compositions) {
	val tournament = IxlavikContext.tournaments.activeTournament
	var selectedIndex: Int? by remember(tournament) { mutableStateOf(null) }
	ThreePanelScaffold(
		Modifier.fillMaxSize()
			.onKeyShortcut(FitEditorKeyShortcuts.togglePriceColumnKey, ignoreInTextField = true, action = ::togglePrices)
			.onKeyShortcut(FitEditorKeyShortcuts.togglePriceColumnKeyAlternate, ignoreInTextField = true, action = ::togglePrices),
		panel0 = {
			Column(
				Modifier.width(280.dp).fillMaxHeight().padding(IxlavikTheme.spacing.edgeMargins),
				verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
			) {
				TournamentSelector(tournament)
				if (tournament != null)
					CompositionList(compositions, tournament.id, selectedIndex, { selectedIndex = it }, Modifier.weight(1f))
				else
					Box(Modifier.weight(1f))
				Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small), verticalAlignment = Alignment.CenterVertically) {
					IconButton(::togglePrices, Modifier.tooltip("Show or hide prices")) { PricesIcon() }
					Text("Key shortcuts", Modifier.tooltip { KeyShortcutsTooltipContent() }, style = IxlavikTheme.textStyles.caption)
				}
			}
		},
		panel1 = {
			val composition = tournament?.let { compositions.of(it.id).getOrNull(selectedIndex ?: -1) }
			if (tournament == null || composition == null)
				Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
					Text(if (tournament == null) "Choose a tournament" else "Select or create a composition")
				}
			else key(tournament.id, selectedIndex) {
				CompositionEditor(
					composition, tournament.rules,
					onChange = { changed -> compositions.update(tournament.id) { set(selectedIndex!!, changed) } },
					modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
				)
			}
		},
		snackbarHostState = LocalSnackbarHostState.current,
	)
}

/**
 * A button showing the active [tournament], and a menu choosing another (or none).
 */
@Composable
private fun TournamentSelector(tournament: TournamentDescriptor?) {
	var expanded by remember { mutableStateOf(false) }
	Box {
		IxlavikTheme.RaisedButtonWithText(tournament?.name ?: "No tournament", Modifier.fillMaxWidth(), onClick = { expanded = true })
		DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
			for (descriptor in listOf(null) + IxlavikContext.tournaments.descriptors) {
				DropdownMenuItem(onClick = {
					expanded = false
					IxlavikContext.tournaments.setActiveTournament(descriptor)
				}) { Text(descriptor?.name ?: "No tournament") }
			}
		}
	}
}
