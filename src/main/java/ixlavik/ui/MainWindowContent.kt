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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.ui.AboutDialogState

import ixlavik.IxlavikContext

import ixlavik.LocalIxlavikWindowManager
import ixlavik.APP_VERSION_CODE
import ixlavik.esi.loadItemPrices
import ixlavik.esi.loadServerStatusText
import androidx.compose.foundation.clickable
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import ixlavik.engineSkillSet
import ixlavik.fits.FitHandle
import ixlavik.optimizer.OptimizeFitDialog
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import compose.widgets.LocalSnackbarHostState
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fiteditor.FitEditorInteractionSource
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.graphs.openGraphsWindow
import ixlavik.ui.settings.SETTINGS_WINDOW
import ixlavik.ui.tournaments.TOURNAMENTS_WINDOW

/**
 * Drives fit selection through two states: fitToSelect is a request (from the fit opener) that
 * FitList receives, and FitList reports what it actually selected through onFitSelected, which
 * sets selectedFit. The engine fit of selectedFit is then loaded asynchronously, and the editor
 * and stats are shown only once it has loaded.
 */
@Composable
fun MainWindowContent() {
    // A pending request to select a fit. It is cleared only after FitList reports that same handle
    // as selected, so a later request for the same fit is again a change of state.
    var fitToSelect by remember { mutableStateOf<FitHandle?>(null) }
    var selectedFit by remember { mutableStateOf<FitHandle?>(null) }
    // Remembered so the opener keeps one identity across recompositions. The DisposableEffect
    // below is keyed on it, so the opener is registered with the window manager once rather than
    // on every recomposition.
    val fitOpener = remember { FitOpener { fitToSelect = it } }
    val windowManager = LocalIxlavikWindowManager.current
    val spacing = IxlavikTheme.spacing
    var mutatedItemImportFit by remember { mutableStateOf<FitHandle?>(null) }
    var fitToOptimize by remember { mutableStateOf<FitHandle?>(null) }
    // The dialog stays shown while fitToOptimize is non-null. Its dismiss callback sets the field
    // back to null, which removes the dialog.
    fitToOptimize?.let { OptimizeFitDialog(it) { fitToOptimize = null } }
    var serverStatus by remember { mutableStateOf("") }
    // Runs once while this content stays in composition. A failed price load is only printed to
    // standard error, and the window carries on without the prices.
    LaunchedEffect(Unit) {
        val prices = loadItemPrices()
        if (!prices.isSuccess) System.err.println(prices.failure())
    }
    // Loads the status before the first delay, so it appears as soon as the first load returns;
    // until then it is the empty string. The loop ends only when this content leaves composition
    // and the effect's coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            serverStatus = loadServerStatusText()
            delay(5.minutes)
        }
    }
    val coroutineScope = rememberCoroutineScope()
    val snackbar = LocalSnackbarHostState.current
    // The dialog imports into the handle captured when the button was pressed, not into whatever
    // is selected later. Each import shows the text returned by importMutatedItemInto in a
    // snackbar.
    mutatedItemImportFit?.let { handle ->
        MutatedItemImportDialog(handle, onImport = { typeId, itemId ->
            coroutineScope.launch { snackbar.showSnackbar(importMutatedItemInto(handle, typeId, itemId)) }
        }, onDismiss = { mutatedItemImportFit = null })
    }

    // Lets other windows open fits here through windowManager.mainWindowFitOpener. onDispose sets
    // it back to null, so the manager does not keep the opener of content that is gone.
    DisposableEffect(windowManager, fitOpener) {
        windowManager.mainWindowFitOpener = fitOpener
        onDispose { windowManager.mainWindowFitOpener = null }
    }

    // Reading LocalFitOpener with no provider throws "No fit opener provided", so any descendant
    // that opens fits needs this provider above it.
    CompositionLocalProvider(LocalFitOpener provides fitOpener) {
        Column(Modifier.fillMaxSize().padding(spacing.medium), verticalArrangement = Arrangement.spacedBy(spacing.medium)) {
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.small), verticalAlignment = Alignment.CenterVertically) {
                IxlavikTheme.RaisedButtonWithText("Market", onClick = windowManager::openMarketTreeWindow)
                IxlavikTheme.RaisedButtonWithText("Graphs", onClick = { windowManager.openGraphsWindow(selectedFit) })
                IxlavikTheme.RaisedButtonWithText("Tournaments", onClick = { windowManager.openSecondaryWindow(TOURNAMENTS_WINDOW) })
                IxlavikTheme.RaisedButtonWithText("Settings", onClick = { windowManager.openSecondaryWindow(SETTINGS_WINDOW) })
                IxlavikTheme.RaisedButtonWithText("About", onClick = { AboutDialogState.isShown = true })
                // This button appears only while a fit is selected.
                selectedFit?.let { handle ->
                    IxlavikTheme.RaisedButtonWithText("Import Mutated Item", onClick = { mutatedItemImportFit = handle })
                }
                IxlavikContext.tournaments.activeTournament?.let { Text(it.name, style = IxlavikTheme.textStyles.caption) }
                Text(serverStatus, style = IxlavikTheme.textStyles.caption)
                newerReleaseText()?.let { Text(it, color = IxlavikTheme.colors.base().warningContent) }
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(spacing.larger)) {
                // If the user selects a different fit while a request is pending, the request is
                // left in place; it is cleared only when the reported selection equals it.
                FitList(fitToSelect, onFitSelected = { selectedFit = it; if (it == fitToSelect) fitToSelect = null }, Modifier.width(IxlavikTheme.sizes.fitListWidth).fillMaxHeight())
                val handle = selectedFit
                // The producer restarts whenever handle changes. Until a load completes, the value
                // is null (initially) or the previously loaded fit. A null handle yields a null
                // fit.
                val fit by produceState<Fit?>(null, handle) { value = handle?.let { IxlavikContext.fits.engineFitOf(it) } }
                val shownFit = fit
                // Shown while nothing is selected or the engine fit has not loaded yet. The
                // wording depends on whether any fit handles exist at all.
                if (handle == null || shownFit == null)
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(if (IxlavikContext.fits.handles.isEmpty()) "Create a fit to start" else "Select a fit")
                    }
                else {
                    // A new source is created for each engine fit. The same instance is passed to
                    // both FitEditor and FitStats.
                    val interactionSource = remember(shownFit) { FitEditorInteractionSource() }
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(spacing.small)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing.larger)) {
                            SkillSetChooser(shownFit)
                            Text("Optimize…", Modifier.clickable { fitToOptimize = handle }, style = IxlavikTheme.textStyles.caption)
                        }
                        FitEditor(shownFit, Modifier.fillMaxSize(), interactionSource)
                    }
                    FitStats(shownFit, interactionSource, Modifier.width(IxlavikTheme.sizes.fitStatsWidth).fillMaxHeight())
                }
            }
        }
    }
}

/**
 * A line telling of a release newer than this version, from the release feed last read, or null.
 */
private fun newerReleaseText(): String? =
    IxlavikContext.settings.ixlavikReleases.versionCodes.entries.filter { it.value > APP_VERSION_CODE }
        .maxByOrNull { it.value }?.let { "A newer version is available (${it.key} ${it.value})" }

/**
 * The skill set of [fit]'s character, chosen from the built-in and the user's skill sets.
 */
@Composable
private fun SkillSetChooser(fit: Fit) {
    // The label shows the name of the handle matching the character's current skill set, or "?"
    // when handleOf finds none.
    val skillSets = IxlavikContext.skillSets
    val coroutineScope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    Box {
        Text(
            "Skills: ${skillSets.handleOf(fit.character.skillSet)?.name ?: "?"} ▾",
            Modifier.clickable { expanded = true },
            style = IxlavikTheme.textStyles.caption,
        )
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            // Choosing an entry closes the menu first. It then launches modifyAndSave on the
            // remembered scope, so setting the skill set and saving run after the click handler
            // has returned.
            skillSets.allHandles.forEach { handle ->
                DropdownMenuItem(onClick = {
                    expanded = false
                    coroutineScope.launch { IxlavikContext.fits.modifyAndSave { fit.setSkillSet(handle.engineSkillSet) } }
                }) { Text(handle.name) }
            }
        }
    }
}
