/*
 * Private composables for the tournament window. One renders the composition key-shortcuts tooltip
 * body through KeyShortcutsTooltip. The rest wrap single entries of the shared Icons set.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.ui.Icons
import ixlavik.ui.widgets.KeyShortcutsTooltip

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
