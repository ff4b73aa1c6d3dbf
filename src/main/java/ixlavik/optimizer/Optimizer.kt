/*
 * The optimizer: a local search for the modules that give a fit the best score of a goal, and
 * ScoreFunction, what it maximizes. It tries the module types the goal's filter allows (and the
 * user's choices keep) in the fit's replaceable slots: the empty ones and those holding a module
 * the search could itself have put there. Each candidate is scored on a temporary copy of the fit;
 * a candidate counts only within CPU, power and calibration and the ship's slot, hardpoint and
 * group limits. The search changes one slot at a time while that improves the score (coordinate
 * ascent), from the fit as it is, from its replaceable slots emptied and from a few random
 * fillings, within a bounded number of evaluated fits.
 */
package ixlavik.optimizer

import eve.data.ModuleSlotType
import eve.data.typeid.isReactiveArmorHardener
import eve.data.typeid.isReactiveShieldHardener
import eve.data.types.ModuleType
import ixlavik.fits.FitHandle
import ixlavik.fits.FitsContext
import ixlavik.fits.TempFittingScope
import ixlavik.fits.defaultState
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import kotlin.random.Random
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * A score of a fit; the optimizer looks for the fit where it is highest.
 */
interface ScoreFunction {

    /** The score of [fit]. */
    fun eval(fit: Fit): Double
}

/** A slot of a fit's rack. */
internal data class Slot(val slotType: ModuleSlotType, val index: Int)

/**
 * What optimizing a fit found: the module type of each replaceable slot (null for empty), the
 * scores of the fit before and after, whether the result keeps within the fit's resources and
 * limits, whether it differs from the fit, and the goal's warning about minimums it misses.
 */
class OptimizedFit internal constructor(
    internal val moduleBySlot: Map<Slot, ModuleType?>,
    val startScore: Double,
    val score: Double,
    val isValid: Boolean,
    val changesFit: Boolean,
    val unmetMinimumsWarning: String?,
)

/** Any valid fit rates above every invalid one; invalid ones rate by how far they go over their limits. */
private data class Rating(val isValid: Boolean, val value: Double) : Comparable<Rating> {
    override fun compareTo(other: Rating) = compareValuesBy(this, other, { it.isValid }, { it.value })
}

private const val RANDOM_STARTS = 2
private const val MAX_EVALUATIONS = 3000

private fun Fit.rate(goal: ScoreFunction): Rating {
    val overuse = listOf(fitting.cpu, fitting.power, fitting.calibration).sumOf { resource ->
        (-resource.available).coerceAtLeast(0.0) / resource.total.toDouble().coerceAtLeast(1.0)
    }
    val illegalModules = modules.all.count { moduleIllegalityReason(it) != null }
    return if (overuse == 0.0 && illegalModules == 0) Rating(true, goal.eval(this)) else Rating(false, -overuse - illegalModules)
}

/** Fits [fit] with [moduleBySlot], changing only the slots whose module type differs. */
private fun FittingEngine.ModificationScope.fitModules(fit: Fit, moduleBySlot: Map<Slot, ModuleType?>) {
    for ((slot, type) in moduleBySlot) {
        val current = fit.modules.inSlot(slot.slotType, slot.index)
        when {
            current?.type == type -> continue
            type == null -> fit.removeModule(slot.slotType, slot.index)
            else -> fit.fitModule(type, slot.index).setState(fit.eveData.defaultState(type))
        }
    }
}

/**
 * Searches for the modules of [fit]'s replaceable slots that give the best score of [goal], using
 * the module types its filter allows, active ones only when [includeActiveModules] and reactive
 * hardeners only when [includeReactiveHardeners]. [onProgress] gets the share of the search done.
 * [fit] itself is not changed; the search stops when its coroutine is cancelled.
 */
suspend fun optimizeFit(
    fit: Fit,
    goal: OptimizationGoal,
    includeActiveModules: Boolean,
    includeReactiveHardeners: Boolean,
    onProgress: (Double) -> Unit = {},
): OptimizedFit {
    val eveData = fit.eveData
    val filter = goal.moduleFilter
    val candidates = eveData.moduleTypes.filter { type ->
        type.mutation == null && fit.ship.canFit(type) && (includeActiveModules || !type.isActivable) &&
            with(eveData) {
                (filter == null || filter(type)) &&
                    (includeReactiveHardeners || !isReactiveArmorHardener(type) && !isReactiveShieldHardener(type))
            }
    }.groupBy { it.slotType }
    val slots = ModuleSlotType.entries.flatMap { slotType ->
        val options = candidates[slotType].orEmpty()
        (0 until fit.fitting.slots[slotType])
            .filter { options.isNotEmpty() && fit.modules.inSlot(slotType, it)?.type.let { type -> type == null || type in options } }
            .map { Slot(slotType, it) }
    }
    val start = slots.associateWith { fit.modules.inSlot(it.slotType, it.index)?.type }
    val startScore = goal.eval(fit)

    val scope = TempFittingScope(fit.engine, fit.ship.type)
    try {
        with(scope) { modify { copyFit(fit, tempFit) } }
        // Fits with the same modules in each rack score the same, whatever their order
        val ratings = HashMap<List<List<Int>>, Rating>()
        suspend fun rate(moduleBySlot: Map<Slot, ModuleType?>): Rating {
            currentCoroutineContext().ensureActive()
            val key = ModuleSlotType.entries.map { slotType ->
                slots.filter { it.slotType == slotType }.map { moduleBySlot[it]?.itemId ?: 0 }.sorted()
            }
            return ratings.getOrPut(key) {
                scope.modify { fitModules(scope.tempFit, moduleBySlot) }
                scope.tempFit.rate(goal)
            }
        }

        val random = Random(0)
        val starts = listOf(start, slots.associateWith { null }) +
            List(RANDOM_STARTS) { slots.associateWith { (candidates.getValue(it.slotType) + null).random(random) } }
        var best = start
        var bestRating = rate(start)
        for ((startIndex, initial) in starts.withIndex()) {
            var current = initial
            var currentRating = rate(current)
            do {
                var improved = false
                for (slot in slots) {
                    for (option in candidates.getValue(slot.slotType) + null) {
                        if (option == current[slot] || ratings.size >= MAX_EVALUATIONS) continue
                        val next = current + (slot to option)
                        val nextRating = rate(next)
                        if (nextRating > currentRating) {
                            current = next
                            currentRating = nextRating
                            improved = true
                        }
                    }
                }
            } while (improved)
            if (currentRating > bestRating) {
                best = current
                bestRating = currentRating
            }
            onProgress((startIndex + 1.0) / starts.size)
        }

        scope.modify { fitModules(scope.tempFit, best) }
        return OptimizedFit(
            best,
            startScore,
            score = goal.eval(scope.tempFit),
            isValid = bestRating.isValid,
            changesFit = best != start,
            unmetMinimumsWarning = goal.unmetMinimumsWarning?.invoke(scope.tempFit),
        )
    } finally {
        withContext(NonCancellable) { scope.dispose() }
    }
}

/**
 * Adds to the fit list a copy of [handle]'s fit with the modules [optimized] found, named
 * "<name> (optimized)".
 */
suspend fun FitsContext.addOptimizedFit(handle: FitHandle, optimized: OptimizedFit): FitHandle {
    val newHandle = duplicate(handle, "${handle.name} (optimized)")
    val fit = engineFitOf(newHandle)
    modifyAndSave { fitModules(fit, optimized.moduleBySlot) }
    return newHandle
}
