/*
 * Tests the fit editor's remote effects, incoming damage and packing for battle on real fits.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import compose.utils.TooltipHost
import eve.data.DamageType
import eve.data.TestEveData
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.StandardDialogs
import java.nio.file.Files
import kotlin.test.*
import kotlinx.coroutines.*

class FitEffectsEditingTest {

    private val eveData = TestEveData

    // Each call reinitializes the global context in a new directory, so fits made by an earlier
    // call are gone. The engine fits are returned in the order of the ship names, each named after
    // its ship.
    private fun fits(vararg ships: String): List<Fit> = runBlocking {
        IxlavikContext.initialize(eveData, Files.createTempDirectory("fits").resolve("fits.dat").toFile())
        ships.map { IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add(eveData.shipType(it), it)) }
    }

    // The queue applies actions through modifyAndSave and has no slot selection model. Its work is
    // launched in the receiving scope, which is what settle waits on.
    private fun CoroutineScope.queue() = FitEditorUndoRedoQueue(FitEditorUndoRedoContext({ IxlavikContext.fits.modifyAndSave(it) }, null), this)

    // This joins only the children of the current job that exist at the time of the call, so it
    // should be called after the queue has been asked to act.
    private suspend fun CoroutineScope.settle() = coroutineContext[Job]!!.children.toList().joinAll()

    private val web get() = eveData.moduleType("Stasis Webifier I")

    @Test
    fun `hostile fits and modules slow the fit until removed`() = runBlocking {
        val (fit, rifter) = fits("Caracal", "Rifter")
        IxlavikContext.fits.modifyAndSave { rifter.fitModule(web, 0).setState(Module.State.ACTIVE) }
        val speed = fit.propulsion.maxVelocity
        val queue = queue()
        // Index 1 of All is used as the hostile set, matching fit.remoteEffects.hostile, which is
        // read below.
        val hostile = RemoteEffectFitActions.All[1]
        val select = RemoteEffectSelectionHandler(queue, hostile, fit, StandardDialogs())
        // The test expects the web to halve the maximum velocity exactly, checked to 0.01, and to
        // restore the full speed once removed.
        suspend fun assertSlowed(slowed: Boolean) = settle().also { assertEquals(if (slowed) speed / 2 else speed, fit.propulsion.maxVelocity, 0.01) }

        // Selecting the Rifter makes it a hostile fit, so its active web applies to the Caracal.
        select(RemoteEffectSelection.Fit(IxlavikContext.fits.handleOf(rifter)!!))
        assertSlowed(true)
        // remove = true turns this into an action that removes the fit effect at index 0.
        queue.performAndAppend(hostile.effectAction(fit, rifter, 0, remove = true))
        assertSlowed(false)
        select(RemoteEffectSelection.Module(web))
        assertSlowed(true)
        // single() also asserts that exactly one hostile module effect exists at this point.
        queue.performAndAppend(removeModuleEffectAction(fit, fit.remoteEffects.hostile.module.single()))
        assertSlowed(false)
        queue.undo()
        assertSlowed(true)

        // After the undo, one web is back. Adding AUXILIARY_SLOTS_PER_RACK − 1 more fills the
        // rack: with N slots, 1 + (N − 1) = N.
        repeat(FittingEngine.AUXILIARY_SLOTS_PER_RACK - 1) { queue.performAndAppend(eveData.addModuleEffectAction(fit, web)) }
        settle()
        // The exception is thrown while the action is being built, before anything is queued.
        assertFailsWith<NoRoomForModuleEffectException> { eveData.addModuleEffectAction(fit, web) }
        // The trailing Unit makes runBlocking return Unit instead of the exception that
        // assertFailsWith returns.
        Unit
    }

    @Test
    fun `the incoming damage pattern changes the effective hitpoints`() = runBlocking {
        val (fit) = fits("Caracal")
        val uniformEhp = fit.defenses.ehp
        val queue = queue()
        // An EM-only pattern at index 0 is expected to lower the EHP below the uniform-pattern
        // value.
        queue.performAndAppend(damageEffectAction(fit, 100.0, DamageType.EM, 0))
        settle()
        val emEhp = fit.defenses.ehp
        assertTrue(emEhp < uniformEhp)
        // A second, larger thermal entry at index 1 mixes the pattern, and the EHP rises again.
        queue.performAndAppend(damageEffectAction(fit, 300.0, DamageType.THERMAL, 1))
        settle()
        assertTrue(fit.defenses.ehp > emEhp)
        queue.undo()
        settle()
        // The undo has to restore the EM-only EHP exactly, since equality of doubles is asserted
        // with no tolerance.
        assertEquals(emEhp, fit.defenses.ehp)
    }

    @Test
    fun `packing for battle adds the charges used beyond those loaded`() {
        val (fit) = fits("Caracal")
        runBlocking {
            IxlavikContext.fits.modifyAndSave {
                fit.fitModule(eveData.moduleType("Small Capacitor Booster I"), 0).setCharge(eveData.chargeType("Cap Booster 100"))
                // The repairer is fitted with no charge loaded, so nothing it uses is counted as
                // already loaded.
                fit.fitModule(eveData.moduleType("Small Ancillary Armor Repairer"), 0)
            }
        }
        // Cap booster: 3 a load, 15 s cycles, 10 s reload; repairer: 8 a load, 4.5 s cycles, 60 s reload
        assertEquals(
            listOf("Cap Booster 100" to 4, "Nanite Repair Paste" to 14),
            packForBattleCargo(fit, 120_000.0).map { it.first.name to it.second },
        )
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the editor shows subsystems, tactical modes, remote effects and incoming damage`() = runComposeUiTest {
        // The Tengu shows subsystems and the Jackdaw a tactical mode. Both are built by the same
        // helper, which resets the context only once.
        val (tengu, jackdaw) = fits("Tengu", "Jackdaw")
        runBlocking {
            IxlavikContext.fits.modifyAndSave {
                // These effects are added directly on the fit inside modifyAndSave, not through a
                // queue, since this test only renders them.
                tengu.addModuleEffect(web)
                tengu.addDamageEffect(DamageType.KINETIC, 50.0)
            }
        }
        setContent {
            IxlavikTheme {
                TooltipHost {
                    Column {
                        FitEditor(tengu, Modifier.weight(1f))
                        FitEditor(jackdaw, Modifier.weight(1f))
                    }
                }
            }
        }
        // These are substring matches, and a text may appear in more than one place or in both
        // editors, so each text only has to exist at least once.
        for (text in listOf("Tengu Core", "Jackdaw Defense Mode", "Hostile Effects", web.name, "50 Kinetic damage", "Pilot Security Status"))
            onAllNodesWithText(text, substring = true).onFirst().assertExists()
    }
}
