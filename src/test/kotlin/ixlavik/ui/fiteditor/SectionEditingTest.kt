/*
 * Tests the fit editor's implant, booster, cargohold, drone and environment edits on a real fit:
 * each changes the engine fit and is undone and redone; the cargohold's amount and order rules;
 * booster side effects; and the editor rendered offscreen shows the sections.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.WindowState
import compose.input.KeyInputGate
import compose.utils.TooltipHost
import eve.data.TestEveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.UndoRedoAction
import java.nio.file.Files
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.*

class SectionEditingTest {

    private val eveData = TestEveData
    // The queue is set by `test` and read by `check` and by the slot-action helpers, so those work
    // only inside a `test` block.
    private lateinit var queue: FitEditorUndoRedoQueue

    // Each test gets a new context and a queue bound to the runBlocking scope, then runs on a
    // fresh Caracal engine fit.
    private fun test(block: suspend CoroutineScope.(Fit) -> Unit) = runBlocking {
        IxlavikContext.initialize(eveData, Files.createTempDirectory("fits").resolve("fits.dat").toFile())
        queue = FitEditorUndoRedoQueue(FitEditorUndoRedoContext({ IxlavikContext.fits.modifyAndSave(it) }, SlotSelectionModel()), this)
        block(IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add(eveData.shipType("Caracal"), "Caracal")))
    }

    /** Makes [edit] (performing the action it returns): [state] is [after], as before once undone, [after] once redone. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun CoroutineScope.check(after: Any?, state: () -> Any?, edit: () -> Any?) {
        // The state is captured before the edit runs, so the redo step can be compared against it.
        val before = state()
        (edit() as? UndoRedoAction<FitEditorUndoRedoContext>)?.let(queue::performAndAppend)
        // Each round settles the queue, asserts, then calls the next step: after, then undo;
        // before, then redo; after, then a no-op. An edit returning something other than an
        // UndoRedoAction is not queued, so edits that queue their own work, such as slot actions,
        // still get checked.
        for ((expected, next) in listOf(after to queue::undo, before to queue::redo, after to {})) {
            // The queue launches its work in this scope, so joining the scope's children waits
            // until the last step has been applied.
            coroutineContext[Job]!!.children.toList().joinAll()
            assertEquals(expected, state())
            next()
        }
    }

    // Both helpers act on slot 0 with a new key input gate.
    private fun Fit.boosterActions() = BoosterSlotActions(this, 0, queue, SlotActionContext(KeyInputGate()), null)

    private fun Fit.droneActions() = DroneSlotActions(this, 0, queue, SlotActionContext(KeyInputGate()))

    @Test
    fun `implant and booster edits are undone and redone`() = test { fit ->
        val implants = { fit.implants.fitted.joinToString { "${it.name} ${it.enabled}" } }
        val alpha = eveData.implantType("Low-grade Crystal Alpha")
        // The replacement is enabled when the last argument is false.
        check("Low-grade Crystal Alpha true", implants) { replaceImplantAction(fit, alpha, false) }
        check("Low-grade Crystal Alpha false", implants) { toggleImplantEnabledStateAction(fit, 0) }
        // With true, the replacement keeps the disabled state of the implant it replaces, as the
        // expected "false" shows.
        check("Ocular Filter - Basic false", implants) { replaceImplantAction(fit, eveData.implantType("Ocular Filter - Basic"), true) }
        check("", implants) { removeImplantAction(fit, 0) }
        // Adding a set fits every implant of the set, each one enabled.
        check(eveData.implantSets[0].implantTypes.joinToString { "${it.name} true" }, implants) { addImplantSetAction(fit, eveData.implantSets[0]) }

        val boosters = { fit.boosters.fitted.joinToString { "${it.name} ${it.enabled}" } }
        check("Standard Blue Pill Booster true", boosters) { replaceBoosterAction(fit, eveData.boosterType("Standard Blue Pill Booster"), false) }
        // A side effect's penalty, lowered by skills at level V from 20% to 15%, applies while it is active
        val booster = fit.boosters.fitted[0]
        // single throws unless exactly one side effect shows this text, so the assertion also pins
        // down the skill-lowered value.
        val sideEffect = booster.type.sideEffects.single { sideEffectDisplayText(booster, it) == "-15% Shield Capacity" }
        val shieldCapacity = { fit.ship.property(eveData.attributes.shieldCapacity).doubleValue.roundToInt() }
        // The expected shield capacity is the current one times 0.85, rounded. For example, 5000
        // would become 4250.
        check((shieldCapacity() * 0.85).roundToInt(), shieldCapacity) { toggleSideEffectActive(booster, sideEffect) }
        // The side effect is already active, so asking for it to be active again yields no action
        // (null).
        assertNull(setSideEffectsActive(fit.boosters.fitted[0], listOf(sideEffect to true)))
        check("Standard Blue Pill Booster false", boosters) { fit.boosterActions().toggleEnabled() }
        // With true, the new booster keeps the old one's disabled state.
        check("Standard Exile Booster false", boosters) { replaceBoosterAction(fit, eveData.boosterType("Standard Exile Booster"), true) }
        check("", boosters) { fit.boosterActions().clear() }
    }

    @Test
    fun `cargo edits keep amounts and order and are undone and redone`() = test { fit ->
        val cargo = { fit.cargohold.contents.joinToString { it.clipboardText() } }
        val scourge = eveData.chargeType("Scourge Heavy Missile")
        // Each item's clipboard text has the form "name xAmount".
        check("Scourge Heavy Missile x100", cargo) { addCargoItemAction(fit, scourge, 100) }
        // Types held already add to their amounts, the others are appended in order
        check("Scourge Heavy Missile x150, Nanite Repair Paste x5, Hobgoblin I x2", cargo) {
            bulkAddCargoAction(fit, listOf(scourge to 50, eveData.chargeType("Nanite Repair Paste") to 5, eveData.droneType("Hobgoblin I") to 2))
        }
        // Index 1 is the paste, and its amount is set from 5 to 8.
        check("Scourge Heavy Missile x150, Nanite Repair Paste x8, Hobgoblin I x2", cargo) { setCargoAmountAction(fit, 1, 8) }
        // Setting the amount it already has yields no action (null).
        assertNull(setCargoAmountAction(fit, 1, 8))
        // Moving index 2 to 0 puts the drones first and shifts the others down by one.
        check("Hobgoblin I x2, Scourge Heavy Missile x150, Nanite Repair Paste x8", cargo) { moveCargoItemAction(fit, 2, 0) }
        check("Hobgoblin I x2, Inferno Heavy Missile x10, Nanite Repair Paste x8", cargo) {
            // Index 1 now holds the Scourge missiles, which are replaced by 10 Inferno Heavy
            // Missiles.
            replaceCargoItemAction(fit, 1, eveData.chargeType("Inferno Heavy Missile"), 10)
        }
        check("Hobgoblin I x2, Nanite Repair Paste x8", cargo) { removeCargoItemAction(fit, 1) }
    }

    @Test
    fun `drone and environment edits are undone and redone`() = test { fit ->
        val drones = { fit.drones.all.joinToString { "${it.size}x ${it.name} ${it.active}" } }
        // Group 0 is set to two Hobgoblins, active.
        check("2x Hobgoblin I true", drones) { setDroneGroupAction(fit, 0, eveData.droneType("Hobgoblin I"), 2, true) }
        // Replacing the type at index 0 keeps the group's active flag.
        check("1x Hammerhead I true", drones) { fit.droneActions().setDrones(eveData.droneType("Hammerhead I"), 1) }
        check("1x Hammerhead I false", drones) { fit.droneActions().toggleActive() }
        // Adding two to a group of one gives three.
        check("3x Hammerhead I false", drones) { fit.droneActions().addAmount(2) }
        check("", drones) { fit.droneActions().clear() }

        val environments = { fit.environments.joinToString { "${it.name} ${it.enabled}" } }
        check("Class 1 Pulsar Effects true", environments) { addEnvironmentAction(fit, eveData.environmentType("Class 1 Pulsar Effects")) }
        check("Class 1 Pulsar Effects false", environments) { toggleEnabledStateAction(fit, 0) }
        // The replaced environment keeps its disabled state when the last argument is true.
        check("Class 1 Wolf Rayet Effects false", environments) { replaceEnvironmentAction(fit, 0, eveData.environmentType("Class 1 Wolf Rayet Effects"), true) }
        check("", environments) { removeEnvironmentAction(fit, 0) }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the editor shows the sections of a fit holding items of each kind`() = runComposeUiTest {
        // `test` runs to completion inside runBlocking before setContent, so the fit is assigned
        // by the time it is read. Its block does not use the queue.
        lateinit var fit: Fit
        test {
            fit = it
            IxlavikContext.fits.modifyAndSave {
                fit.addDroneGroup(eveData.droneType("Hobgoblin I"), 2)
                fit.fitImplant(eveData.implantType("Ocular Filter - Basic"))
                fit.fitBooster(eveData.boosterType("Standard Exile Booster"))
                fit.addCargoItem(eveData.chargeType("Nanite Repair Paste"), 5)
                fit.addEnvironment(eveData.environmentType("Class 1 Black Hole Effects"))
            }
        }
        setContent {
            // A window manager built on a new WindowState and the composition's scope is provided
            // around the editor.
            CompositionLocalProvider(LocalIxlavikWindowManager provides IxlavikWindowManager(WindowState(), rememberCoroutineScope())) {
                IxlavikTheme { TooltipHost { FitEditor(fit) } }
            }
        }
        // Each section is checked by its title and by part of one item's text.
        for (text in listOf("Drones", "2x Hobgoblin", "Implants", "Ocular", "Boosters", "Exile", "Cargo", "5x Nanite", "Environmental", "Black Hole"))
            onNodeWithText(text, substring = true).assertExists()
    }
}
