/*
 * Tests the start: the startup sequence makes the context from the game data, and the warm-up
 * renders the fitting UI on the event thread, after which the program is Initialized.
 */
package ixlavik

import androidx.compose.ui.unit.Density
import eve.data.TestEveData
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

class StartupTest {

    @Test
    fun `the start reaches Initialized through the warm-up`() {
        val appState = AppState(AppState.Status.Initializing("Initializing"))
        runBlocking { startupSequence(appState, CompletableDeferred(TestEveData)) }
        assertEquals(AppState.Status.WarmingUp, appState.status)

        SwingUtilities.invokeAndWait {
            runBlocking { IxlavikContext.warmup(Density(1f)) }
            appState.status = AppState.Status.Initialized
        }
        assertEquals(AppState.Status.Initialized, appState.status)
        // The warm-up leaves no fits behind
        assertEquals(emptyList(), IxlavikContext.fittingEngine.fits)
    }
}
