/*
 * The main window's UI: a toolbar opening the secondary windows, the fit list, and the editor and
 * stats of the selected fit, whose engine fit is loaded when it is selected.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.AboutDialogState
import ixlavik.FitOpener
import ixlavik.IxlavikContext
import ixlavik.LocalFitOpener
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.graphs.openGraphsWindow
import ixlavik.ui.settings.SETTINGS_WINDOW
import ixlavik.ui.tournaments.TOURNAMENTS_WINDOW

@Composable
fun MainWindowContent() {
    var fitToSelect by remember { mutableStateOf<FitHandle?>(null) }
    var selectedFit by remember { mutableStateOf<FitHandle?>(null) }
    val fitOpener = remember { FitOpener { fitToSelect = it } }
    val windowManager = LocalIxlavikWindowManager.current
    val spacing = IxlavikTheme.spacing

    CompositionLocalProvider(LocalFitOpener provides fitOpener) {
        Column(Modifier.fillMaxSize().padding(spacing.medium), verticalArrangement = Arrangement.spacedBy(spacing.medium)) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.small), verticalAlignment = Alignment.CenterVertically) {
                IxlavikTheme.RaisedButtonWithText("Market", onClick = windowManager::openMarketTreeWindow)
                IxlavikTheme.RaisedButtonWithText("Graphs", onClick = { windowManager.openGraphsWindow(selectedFit) })
                IxlavikTheme.RaisedButtonWithText("Tournaments", onClick = { windowManager.openSecondaryWindow(TOURNAMENTS_WINDOW) })
                IxlavikTheme.RaisedButtonWithText("Settings", onClick = { windowManager.openSecondaryWindow(SETTINGS_WINDOW) })
                IxlavikTheme.RaisedButtonWithText("About", onClick = { AboutDialogState.isShown = true })
                IxlavikContext.tournaments.activeTournament?.let { Text(it.name, style = IxlavikTheme.textStyles.caption) }
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(spacing.larger)) {
                FitList(fitToSelect, onFitSelected = { selectedFit = it }, Modifier.width(IxlavikTheme.sizes.fitListWidth).fillMaxHeight())
                val handle = selectedFit
                val fit by produceState<Fit?>(null, handle) { value = handle?.let { IxlavikContext.fits.engineFitOf(it) } }
                val shownFit = fit
                if (handle == null || shownFit == null)
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(if (IxlavikContext.fits.handles.isEmpty()) "Create a fit to start" else "Select a fit")
                    }
                else {
                    FitEditor(shownFit, Modifier.weight(1f).fillMaxHeight())
                    FitStats(shownFit, modifier = Modifier.width(IxlavikTheme.sizes.fitStatsWidth).fillMaxHeight())
                }
            }
        }
    }
}
