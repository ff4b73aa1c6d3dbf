/*
 * The About dialog: the program's name, version and game data.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import ixlavik.APP_VERSION
import ixlavik.IxlavikContext

/**
 * Whether the About dialog is shown.
 */
object AboutDialogState {
    /**
     * Shared, program-wide flag: setting it to true shows the dialog, and the window's close
     * request sets it back to false. As Compose state, it makes AboutDialog recompose whenever it
     * changes.
     */
    var isShown by mutableStateOf(false)
}

/**
 * The About dialog, over [window], while [AboutDialogState] says it is shown.
 */
@Composable
fun AboutDialog(window: ComposeWindow) {
    // While hidden, nothing is composed, so the dialog window and its remembered size state are
    // dropped and created again the next time it is shown.
    if (!AboutDialogState.isShown) return
    DialogWindow(
        onCloseRequest = { AboutDialogState.isShown = false },
        state = rememberDialogState(size = DpSize(360.dp, 200.dp)),
        title = "About Ixlavik",
        resizable = false,
    ) {
        LaunchedEffect(Unit) { this@DialogWindow.window.setLocationRelativeTo(window) }
        IxlavikTheme {
            Column(
                Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background).padding(IxlavikTheme.spacing.larger),
                verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            ) {
                Text("Ixlavik $APP_VERSION", style = IxlavikTheme.textStyles.mediumHeading)
                Text("A ship-fitting tool.")
                // Counts every type in the loaded game data, read from IxlavikContext each time
                // the dialog composes.
                Text("Game data: ${IxlavikContext.eveData.allTypes.size} item types")
            }
        }
    }
}
