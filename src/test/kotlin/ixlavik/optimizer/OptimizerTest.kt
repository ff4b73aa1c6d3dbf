/*
 * Tests the optimizer on the user's fits: optimizing for Total EHP raises a fit's EHP within its
 * resources and adds the result as a new fit, and a compound goal's weight and minimums change
 * what it finds.
 */
package ixlavik.optimizer

import eve.data.ModuleSlotType
import eve.data.TestEveData
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import java.nio.file.Files
import kotlin.math.floor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The context is global, but each test instance initializes it on a new temporary file. The check
 * on the handle names relies on that: it expects only this instance's fits.
 */
class OptimizerTest {

    private val eveData = TestEveData

    init {
        // Runs before the property initializers below, which use the context.
        IxlavikContext.initialize(eveData, Files.createTempDirectory("fits").resolve("fits.dat").toFile())
    }

    /**
     * A getter, so it reads the context's fits as they are after initialize.
     */
    private val fits get() = IxlavikContext.fits

    /** A Caracal with a shield booster, which no defensive goal replaces, and a small shield extender. */
    private val handle = fits.add(eveData.shipType("Caracal"), "Caracal")

    /**
     * The modules go in through modifyAndSave, so the saved fit matches the engine fit the
     * optimizer starts from.
     */
    private val fit: Fit = runBlocking {
        fits.engineFitOf(handle).also { fit ->
            fits.modifyAndSave {
                // Medium slot 0; the test below checks that the shield booster is still there
                // after optimizing.
                fit.fitModule(eveData.moduleType("Medium Shield Booster I"), 0)
                fit.fitModule(eveData.moduleType("Small Shield Extender I"), 1)
            }
        }
    }

    private suspend fun optimized(goal: OptimizationGoal): Pair<OptimizedFit, Fit> {
        // Active modules are included and reactive hardeners left out. The result is then saved as
        // a new fit next to handle, and both the result and its engine fit are returned.
        val result = optimizeFit(fit, goal, includeActiveModules = true, includeReactiveHardeners = false)
        return result to fits.engineFitOf(fits.addOptimizedFit(handle, result))
    }

    @Test
    fun `optimizing for Total EHP raises the EHP within the fit's resources and adds the fit`() = runBlocking {
        val ehp = fit.defenses.ehp
        val (result, optimizedFit) = optimized(OptimizationGoal.TotalEhp)
        // The result must be valid, must change the fit, and must score above where it started.
        assertTrue(result.isValid && result.changesFit && result.score > result.startScore)
        // For this goal the score is the fit's total EHP.
        assertEquals(result.score, optimizedFit.defenses.ehp, 1e-6)
        assertTrue(optimizedFit.defenses.ehp > ehp)
        // CPU, power and calibration must each stay within its total.
        with(optimizedFit.fitting) { listOf(cpu, power, calibration).forEach { assertTrue(it.used.toDouble() <= it.total.toDouble()) } }
        assertEquals("Medium Shield Booster I", optimizedFit.modules.inSlot(ModuleSlotType.MEDIUM, 0)?.type?.name)
        // The new fit is added after the original and named with " (optimized)".
        assertEquals(listOf("Caracal", "Caracal (optimized)"), fits.handles.map { it.name })
        // The original fit is left as it was.
        assertEquals(ehp, fit.defenses.ehp)
    }

    @Test
    fun `a compound goal's weight and minimums change the result`() = runBlocking<Unit> {
        // weight is the default weight between the two parts; the tests below show that 1 weighs
        // only the shield EHP and 0 only the resistance factor. A null minEhp leaves the EHP
        // minimum disabled.
        fun goal(weight: Double, minEhp: Double?) = OptimizationGoal.dualOptimizationGoal(
            fit, "Shield EHP & average resistance",
            OptimizationGoal.ShieldEhp, "EHP",
            GoalMinimum("Shield EHP at least", "", minEhp ?: 0.0, { it.toString() }, { it > 0.0 }, { it }).apply { enabled.value = minEhp != null },
            OptimizationGoal.ShieldResistanceFactor, "Resistance",
            GoalMinimum("Average resistance factor at least", "x", 0.0, { it.toString() }, { it > 0.0 }, { it }).apply { enabled.value = false },
            balanceText = { "" },
            defaultWeight = weight,
        )
        val ehpOnly = optimized(goal(1.0, null)).second.defenses.shield
        val resistanceOnly = optimized(goal(0.0, null)).second.defenses.shield
        // Each single-part goal wins on its own measure.
        assertTrue(ehpOnly.ehp > resistanceOnly.ehp && resistanceOnly.resistFactor > ehpOnly.resistFactor)

        // Halfway between the two results, rounded down. For example, 5000.9 and 3000.2 give 4000.
        val minEhp = floor((ehpOnly.ehp + resistanceOnly.ehp) / 2)
        val (result, withMinimum) = optimized(goal(0.0, minEhp))
        // The minimum can be met, so no warning comes back.
        assertNull(result.unmetMinimumsWarning)
        // Even with the minimum, the fit's resistance factor is still better than that of the fit
        // optimized for EHP alone.
        assertTrue(withMinimum.defenses.shield.ehp >= minEhp && withMinimum.defenses.shield.resistFactor > ehpOnly.resistFactor)
        // Ten times the best EHP found cannot be met, so a warning comes back. This result is not
        // added as a fit.
        assertNotNull(optimizeFit(fit, goal(0.0, ehpOnly.ehp * 10), true, false).unmetMinimumsWarning)
    }
}
