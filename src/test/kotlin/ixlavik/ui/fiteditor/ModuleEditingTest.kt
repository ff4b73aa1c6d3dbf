/*
 * Tests the fit editor's module racks on a real fit of the user's: edits made through the module
 * slot actions change the engine fit and are undone and redone; the reasons a module can't be
 * fitted; and the editor rendered offscreen shows the racks' titles.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.utils.TooltipHost
import eve.data.ModuleSlotType
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.LOW
import eve.data.TestEveData
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.ui.IxlavikTheme
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

/**
 * Every test builds a fresh Caracal in a new context, so module edits made by one test are not
 * seen by another.
 */
class ModuleEditingTest {

    private val eveData = TestEveData

    private fun caracalFit(): Fit = runBlocking {
        IxlavikContext.initialize(eveData, Files.createTempDirectory("fits").resolve("fits.dat").toFile())
        IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add(eveData.shipType("Caracal"), "Caracal"))
    }

    /**
     * Composes the slot actions of a slot group, as a module slot row does, over an undo/redo
     * queue whose actions run in the test's coroutine scope.
     */
    private class SlotActions(val fit: Fit, private val scope: CoroutineScope) {
        /**
         * The actions are queued in the test's own scope, which is why settle joins that scope's
         * children.
         */
        val queue = FitEditorUndoRedoQueue(FitEditorUndoRedoContext({ IxlavikContext.fits.modifyAndSave(it) }, SlotSelectionModel()), scope)
        /**
         * The group is held in snapshot state, so that assigning it in `of` recomposes the scene
         * with new actions.
         */
        private var slotGroup: ModuleSlotGroup by mutableStateOf(SingleModuleSlot(fit, HIGH, 0))
        /**
         * The actions are assigned only while the scene composes, so reading them before the first
         * render throws.
         */
        private lateinit var actions: ModuleSlotActions
        /**
         * The 10×10 scene is never displayed. It exists only to run composition, so the actions
         * are built the way a composable row builds them.
         */
        private val scene = ImageComposeScene(10, 10).apply {
            setContent {
                CompositionLocalProvider(LocalFitEditorUndoRedoQueue provides queue) {
                    fit.modules.all.forEach { it.state } // a row recomposes when its fit changes
                    actions = rememberModuleSlotActions(fit, slotGroup, true, null)
                }
            }
        }

        /**
         * The group is written first. Then the apply notification makes that snapshot write
         * visible, and render recomposes, so the actions returned belong to the new group.
         */
        fun of(slotGroup: ModuleSlotGroup): ModuleSlotActions {
            this.slotGroup = slotGroup
            Snapshot.sendApplyNotifications()
            scene.render()
            return actions
        }

        /** Waits for the queue to have done what it was asked. */
        suspend fun settle() = scope.coroutineContext[Job]!!.children.toList().joinAll()

        /**
         * The state must equal after once the edit has run, before after an undo, and after again
         * after a redo, with the queue settled before each check.
         */
        suspend fun checkUndoRedo(before: Any?, after: Any?, state: () -> Any?) {
            settle()
            assertEquals(after, state())
            queue.undo()
            settle()
            assertEquals(before, state())
            queue.redo()
            settle()
            assertEquals(after, state())
        }
    }

    /**
     * Each slot maps to null when it is empty. Otherwise it maps to "type, charge, state", and the
     * charge part is dropped when none is loaded, for example "Damage Control I, OFFLINE".
     */
    private fun Fit.rack(slotType: ModuleSlotType) = modules.slotsInRack(slotType).map { module ->
        module?.let { listOfNotNull(it.type.name, it.loadedCharge?.type?.name, it.state.name).joinToString() }
    }

    @Test
    fun `module edits through the slot actions change the fit and are undone and redone`() = runBlocking {
        val fit = caracalFit()
        val slots = SlotActions(fit, this)
        val launcher = eveData.moduleType("Heavy Missile Launcher I")
        val launcherII = eveData.moduleType("Heavy Missile Launcher II")

        // A launcher chosen for an empty slot goes into every slot with a free launcher hardpoint
        var before = fit.rack(HIGH)
        // The launcher is chosen for slot 0 only, yet all five high slots are expected to fill,
        // each with Scourge loaded and set ACTIVE.
        slots.of(SingleModuleSlot(fit, HIGH, 0)).fitModule(launcher, false, false)
        slots.checkUndoRedo(before, List(5) { "Heavy Missile Launcher I, Scourge Heavy Missile, ACTIVE" }) { fit.rack(HIGH) }

        // Replacing a group with a variant keeps its charge and state
        val group = MultiModuleSlot(fit, HIGH, (0..4).toList())
        // setChargeAction may return null, for example when there is nothing to change. In that
        // case nothing is queued.
        slots.queue.performAndAppendIfNotNull(setChargeAction(fit, group, eveData.chargeType("Inferno Heavy Missile")))
        slots.settle()
        before = fit.rack(HIGH)
        slots.of(group).fitModule(launcherII, true, false)
        slots.checkUndoRedo(before, List(5) { "Heavy Missile Launcher II, Inferno Heavy Missile, ACTIVE" }) { fit.rack(HIGH) }

        before = fit.rack(HIGH)
        // The primary state toggles from ACTIVE to ONLINE on all five launchers.
        slots.of(group).togglePrimaryState()
        slots.checkUndoRedo(before, List(5) { "Heavy Missile Launcher II, Inferno Heavy Missile, ONLINE" }) { fit.rack(HIGH) }

        before = fit.rack(HIGH)
        // Only the last module of the group is removed: five launchers become four, and slot 4
        // becomes empty.
        slots.of(group).removeOne()
        slots.checkUndoRedo(before, before.dropLast(1) + null) { fit.rack(HIGH) }

        before = fit.rack(HIGH)
        // The group covers slots 0 to 3, but slot 4 is already empty after removeOne, so the whole
        // rack ends up empty.
        slots.of(MultiModuleSlot(fit, HIGH, (0..3).toList())).clear()
        slots.checkUndoRedo(before, List(5) { null }) { fit.rack(HIGH) }
        // Undoing it makes the actions composed since stale
        val cleared = slots.of(SingleModuleSlot(fit, HIGH, 0))
        slots.queue.undo()
        slots.settle()
        before = fit.rack(HIGH)
        // Stale actions do nothing: the rack stays exactly as the undo left it.
        cleared.fitModule(launcher, false, false)
        slots.settle()
        assertEquals(before, fit.rack(HIGH))

        // A single module: fitted, overloaded, moved down two slots
        slots.of(SingleModuleSlot(fit, LOW, 0)).fitModule(eveData.moduleType("Damage Control I"), false, false)
        // The Damage Control is queued and then settled, so `before` captures the fitted state.
        slots.settle()
        before = fit.rack(LOW)
        slots.of(SingleModuleSlot(fit, LOW, 0)).setState(Module.State.OFFLINE)
        slots.checkUndoRedo(before, listOf("Damage Control I, OFFLINE", null, null, null)) { fit.rack(LOW) }

        before = fit.rack(LOW)
        // The module moves from slot 0 to slot 2, and slots 0 and 1 are left empty.
        slots.of(SingleModuleSlot(fit, LOW, 0)).moveSlotBy(2)
        slots.checkUndoRedo(before, listOf(null, null, "Damage Control I, OFFLINE", null)) { fit.rack(LOW) }
    }

    @Test
    fun `a module can't be fitted where the ship, its group limit or the hardpoints forbid it`() = runBlocking {
        val fit = caracalFit()
        val slots = SlotActions(fit, this)
        slots.of(SingleModuleSlot(fit, LOW, 0)).fitModule(eveData.moduleType("Damage Control I"), false, false)
        slots.settle()

        fun reason(slotType: ModuleSlotType, slotIndex: Int, moduleName: String) =
            slots.of(SingleModuleSlot(fit, slotType, slotIndex)).cannotFitReason(eveData.moduleType(moduleName))

        // The reasons are compared as exact strings, so changing the wording of a message breaks
        // these checks. null means the module can be fitted.
        assertEquals("Incompatible for ship", reason(ModuleSlotType.RIG, 0, "Small Core Defense Field Extender I"))
        assertEquals(null, reason(ModuleSlotType.RIG, 0, "Medium Core Defense Field Extender I"))
        // Slot 1 would add a second module of the group. Slot 0 replaces the one already there, so
        // that case passes.
        assertEquals("Group max. reached", reason(LOW, 1, "Damage Control II"))
        assertEquals(null, reason(LOW, 0, "Damage Control II"))
        assertEquals("Max. turrets reached", reason(HIGH, 0, "125mm Gatling AutoCannon I"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the editor shows the racks of the fit with their titles`() = runComposeUiTest {
        val fit = caracalFit()
        setContent {
            IxlavikTheme {
                TooltipHost {
                    FitEditor(fit)
                }
            }
        }
        // The titles are matched by substring, since counts and other text may share a node.
        for (title in listOf("5 High Slots", "5 Medium Slots", "4 Low Slots", "3 Rig Slots"))
            onNodeWithText(title, substring = true).assertExists()
        onNodeWithText("5 launchers", substring = true).assertExists()
        // The fit has no rigs, so each of its three rig slots shows the empty placeholder.
        onAllNodesWithText("Empty rig slot").assertCountEquals(3)
    }
}
