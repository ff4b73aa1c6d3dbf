/*
 * Tests the fit statistics offscreen: they show the engine's figures, and follow a module fitted
 * through the engine.
 */
package ixlavik.ui.fitstats

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.TooltipHost
import eve.data.TestEveData
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.ui.IxlavikTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * runComposeUiTest is marked ExperimentalTestApi, so the whole class opts in.
 */
@OptIn(ExperimentalTestApi::class)
class FitStatsTest {

    @Test
    fun `the stats show the fit's figures and follow its changes`() = runComposeUiTest {
        val eveData = TestEveData
        val engine = FittingEngine(eveData)
        // The fit is made inside engine.modify and kept by the test, so the later modify calls
        // change the same object that FitStats is given.
        val fit = runBlocking { engine.modify { newFit(eveData.shipType("Caracal")) } }
        setContent { IxlavikTheme { TooltipHost { FitStats(fit) } } }

        onNodeWithText("537.5 tf available").assertExists()
        onNodeWithText("7,765 EHP").assertExists()
        onNodeWithText("287.5m/s").assertExists()
        onNodeWithText("Stable at 100%").assertExists()

        runBlocking {
            engine.modify {
                fit.fitModule(eveData.moduleType("10MN Afterburner I"), 0).setState(Module.State.ACTIVE)
                fit.fitModule(eveData.moduleType("Damage Control I"), 0)
            }
        }
        // Lets recomposition catch up with the engine's change, so the checks below see the new
        // figures.
        waitForIdle()
        onNodeWithText("287.5m/s").assertDoesNotExist()
        onNodeWithText("7,765 EHP").assertDoesNotExist()
        // The title is the difference, formatted by the newer value's formatter (the older one
        // only yields ""): 512.5 − 537.5 = −25.0, and "%.0f" gives "-25".
        assertEquals("-25", DiffableResource(512.5) { "%.0f".format(it) }.changeFrom(DiffableResource(537.5) { "" })?.title)
        // The expected text follows the engine's CPU use rather than a fixed figure; a use of
        // 37.5, for example, leaves 500.0, which becomes "500 tf available" once ".0" is removed.
        onNodeWithText("${(537.5 - fit.fitting.cpu.used).toString().removeSuffix(".0")} tf available").assertExists()
    }
}
