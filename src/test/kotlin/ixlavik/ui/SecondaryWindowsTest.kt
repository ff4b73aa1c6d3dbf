/*
 * Tests the jobs of the secondary windows: the lock time graph's lockers, the generic effect's
 * values applied and rejected, a price override set and removed, compositions kept across a
 * restart and as text, and the three windows' content composed offscreen on a fit made there.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.graphics.Color
import compose.utils.TooltipHost
import compose.widgets.LocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.TestEveData
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.fitting.items.Module
import ixlavik.fitting.lockTime
import ixlavik.tournaments.Composition
import ixlavik.tournaments.CompositionShip
import ixlavik.tournaments.Compositions
import ixlavik.tournaments.compositionFromText
import ixlavik.tournaments.toText
import ixlavik.ui.graphs.GenericEffectGraphPane
import ixlavik.ui.graphs.GraphsWindowContent
import ixlavik.ui.graphs.Locker
import ixlavik.ui.settings.PriceSettingsPane
import ixlavik.ui.settings.SettingsWindowContent
import ixlavik.ui.tournaments.TournamentWindowContent
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Each instance makes its own temporary directory and reinitializes the global IxlavikContext in
 * init, so every test starts from fits, settings and prices stored under that directory rather
 * than from anything passed in.
 */
@OptIn(ExperimentalTestApi::class)
class SecondaryWindowsTest {

    private val eveData = TestEveData
    private val dir = Files.createTempDirectory("windows").toFile()

    init {
        IxlavikContext.initialize(eveData, File(dir, "fits.dat"))
        // The price store starts with one entry, the Rifter at 1e6, which the tournament window
        // test later expects to read back as "1,000,000 ISK".
        IxlavikContext.eveItemPrices = EveItemPrices.create(File(dir, "prices.json"), mapOf(eveData.shipType("Rifter").itemId to 1e6))
    }

    // What IxlavikWindow gives its content.
    private fun ComposeUiTest.setWindowContent(content: @Composable () -> Unit) = setContent {
        IxlavikTheme {
            // A fresh snackbar host is provided so that panes which post snackbars find one, as
            // they would inside a real window.
            CompositionLocalProvider(LocalSnackbarHostState provides SnackbarHostState()) {
                // Dialogs and tooltips are provided innermost, so the content can open the
                // standard dialogs and show tooltips.
                ProvideStandardDialogs { TooltipHost(content) }
            }
        }
    }

    @Test
    fun `a fit's locker locks in the time its scan resolution gives, and follows the fit's changes`() = runBlocking {
        // The locker is built over a handle and an engine fit added to the global fits. Only its
        // scanResolution is asserted, so the colour plays no part in this test.
        val handle = IxlavikContext.fits.add(eveData.shipType("Rifter"), "Locker")
        val fit = IxlavikContext.fits.engineFitOf(handle)
        val locker = Locker.OfFit(handle, fit, Color.Red)
        // The Rifter's 660 mm, +25% from Signature Analysis V, locks a 40 m target in 2.52 s.
        val before = locker.scanResolution
        // The baseline is checked exactly, to within 1e-9, so any change to skills or ship data
        // shows up here first.
        assertEquals(825.0, before, 1e-9)
        assertEquals(2.5248, lockTime(locker.scanResolution, 40.0), 1e-4)
        // The booster goes through modifyAndSave, as edits from the editor do. It is set ACTIVE so
        // that its bonus applies to the fit the locker holds.
        IxlavikContext.fits.modifyAndSave { fit.fitModule(eveData.moduleType("Sensor Booster I"), 0).setState(Module.State.ACTIVE) }
        // The locker is read again after the change rather than rebuilt, so this passes only if
        // scanResolution is computed from the live fit.
        assertTrue(locker.scanResolution > before)
        // A higher scan resolution must give a shorter lock time against the same 40 m signature.
        assertTrue(lockTime(locker.scanResolution, 40.0) < lockTime(before, 40.0))
    }

    @Test
    fun `the generic effect's values are applied only when every field holds one`() = runComposeUiTest {
        // These settings are global state. They are set to known values before composing, so the
        // fields start from 50 and 10.
        val settings = IxlavikContext.settings.graphs.genericEffect
        settings.effectStrength.value = 50.0
        settings.optimalRange.value = 10.0
        setWindowContent { GenericEffectGraphPane() }
        // This finds a text field by its label: the node must both accept text input and carry the
        // label's text.
        fun field(label: String) = onNode(hasSetTextAction() and hasText(label))

        field("Effect Strength").performTextReplacement("80")
        field("Optimal Range").performTextReplacement("-1")
        // One invalid field is enough to disable the button, even though Effect Strength now holds
        // a valid 80.
        onNodeWithText("Apply Changes").assertIsNotEnabled()
        // Ctrl+Enter is a second way to apply. The assertion shows it applies nothing while a
        // field is invalid, not even the valid strength.
        field("Optimal Range").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } }
        assertEquals(50.0, settings.effectStrength.value, "a negative range is rejected")

        field("Optimal Range").performTextReplacement("20")
        onNodeWithText("Apply Changes").performClick()
        // Both values are written together on Apply: 80 and 20 replace 50 and 10.
        assertEquals(80.0 to 20.0, settings.effectStrength.value to settings.optimalRange.value)
    }

    @Test
    fun `a price override is set and removed in the price pane`() = runComposeUiTest {
        // The !! depends on init having set eveItemPrices.
        val prices = IxlavikContext.eveItemPrices!!
        val caracal = eveData.shipType("Caracal")
        setWindowContent { PriceSettingsPane() }
        // Before any override is added, the pane shows its empty-state text.
        onNodeWithText("No overrides specified yet").assertExists()

        onNodeWithText("Add Override").performClick()
        onNode(hasSetTextAction() and hasText("Item")).performTextInput("Caracal")
        // The test waits for composition to settle after typing the item, before it looks up the
        // Price field.
        waitForIdle()
        onNode(hasSetTextAction() and hasText("Price")).performTextInput("12m")
        // Once the dialog is open, two nodes read "Add Override". onLast takes the later one in
        // the semantics tree, which the test uses as the dialog's confirm button.
        onAllNodesWithText("Add Override").onLast().performClick()
        waitForIdle()
        // The "m" suffix in "12m" is taken as millions, so the stored override is 12 × 10^6 =
        // 12e6.
        assertEquals(12e6, prices[caracal])

        // Clicking the row's item name selects that override, which is what lets Remove Override
        // act on it.
        onNodeWithText("Caracal").performClick()
        onNodeWithText("Remove Override").performClick()
        waitForIdle()
        assertEquals(false, prices.isOverriden(caracal))
    }

    @Test
    fun `compositions are there again after a restart, and read back from their text`() {
        val file = File(dir, "compositions.json")
        val rifter = eveData.shipType("Rifter").itemId
        val fit = IxlavikContext.fits.add(eveData.shipType("Rifter"), "Tackle")
        // Both updates go to the same key. The first adds an empty composition, and the second
        // replaces index 0 with a copy holding two Rifters, one linked to the saved fit and one
        // with no fit, plus notes.
        Compositions.load(file).apply {
            update("at_xix") { add(Composition("Brawl")) }
            update("at_xix") { set(0, this[0].copy(ships = listOf(CompositionShip(rifter, fit.fitId), CompositionShip(rifter)), notes = "Fast")) }
        }
        // Loading a second time from the same file stands in for a restart, so this checks that
        // each update was written to disk.
        val composition = Compositions.load(file).of("at_xix").single()
        assertEquals(Composition("Brawl", listOf(CompositionShip(rifter, fit.fitId), CompositionShip(rifter)), "Fast"), composition)
        // The text form is resolved against the current fit handles, so the fit-linked ship must
        // come back with the same fitId.
        assertEquals(composition, compositionFromText(composition.toText(eveData, IxlavikContext.fits.handles), eveData, IxlavikContext.fits.handles))
    }

    @Test
    fun `the graphs, settings and tournament windows show a fit made in the program`() = runComposeUiTest {
        val fit = IxlavikContext.fits.add(eveData.shipType("Rifter"), "Scout")
        val compositions = Compositions.load(File(dir, "shown.json"))
        // This composition is written to its own file, so it does not mix with the one used by the
        // restart test.
        compositions.update("at_xix") { add(Composition("Team", listOf(CompositionShip(fit.shipTypeId, fit.fitId)))) }
        // The active tournament must be at_xix, the key the composition was stored under. first
        // throws if no descriptor has that id.
        IxlavikContext.tournaments.setActiveTournament(IxlavikContext.tournaments.descriptors.first { it.id == "at_xix" })
        // This setting turns on the price line that the tournament window is later expected to
        // show.
        IxlavikContext.settings.prices.showInCompositionEditorState.value = true
        // Assigning window recomposes setContent with another window's content, so one composition
        // covers all three windows.
        var window by mutableStateOf("graphs")
        setWindowContent {
            when (window) {
                "graphs" -> GraphsWindowContent(fit)
                "settings" -> SettingsWindowContent()
                else -> TournamentWindowContent(compositions)
            }
        }
        // The graphs window may show the fit's name only after some delay, so this waits up to 5 s
        // before clicking anything.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Scout").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Generic Effect").performClick()
        onNodeWithText("Apply Changes").assertExists()
        onNodeWithText("Lock Time").performClick()
        onNodeWithText("Scout").assertExists()

        window = "settings"
        onNodeWithText("Colorize prices").assertExists()

        // Any value other than "graphs" or "settings" selects the tournament content.
        window = "tournaments"
        onNodeWithText("Team").performClick()
        // The Rifter price of 1e6 set in init shows up, formatted with grouping, once the
        // composition is opened.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Price: 1,000,000 ISK").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("1,000,000 ISK").assertExists()
        onNodeWithText("Points: 2 / 100").assertExists()
        // One ship in the composition counts as one pilot.
        onNodeWithText("Pilots: 1 / 10").assertExists()
    }
}
