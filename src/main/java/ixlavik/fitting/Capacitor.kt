/*
 * The capacitor of a fit over time: every active module that uses energy, every capacitor
 * booster and every hostile neutralizer on the fit is a flow of energy at a fixed period. A
 * simulation runs the flows against the capacitor's recharge until it either runs dry (unstable,
 * with the time it lasted) or settles (stable, with the lowest level it keeps).
 */
package ixlavik.fitting

import java.util.PriorityQueue
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Whether the capacitor lasts forever under the fit's load.
 */
sealed interface CapacitorStability {

    /** The capacitor never falls below [minCapacityRelative] of its capacity. */
    data class Stable(val minCapacityRelative: Double) : CapacitorStability

    /** The capacitor runs dry after [timeUntilDepleted] seconds. */
    data class Unstable(val timeUntilDepleted: Double) : CapacitorStability
}

/**
 * [amount] of energy (negative for a drain) every [periodMillis]; a drain that is [optional]
 * (a neutralizer) takes what is there, while a module that can't pay its need depletes the
 * capacitor.
 */
internal class CapacitorFlow(val amount: Double, val periodMillis: Double, val optional: Boolean = false)

/**
 * The energy flows on this fit's capacitor.
 */
internal fun Fit.capacitorFlows(): List<CapacitorFlow> {
    val attributes = attributes
    val own = modules.all.filter { it.isActive }.mapNotNull { module ->
        val period = module.activationDuration?.doubleValue?.takeIf { it > 0 } ?: return@mapNotNull null
        val boost = module.loadedCharge?.propertyOrNull(attributes.capacitorBonus)?.doubleValue
        when {
            module.type.hasEffect("powerBooster") && boost != null -> CapacitorFlow(boost, period)
            (module.capacitorNeed?.doubleValue ?: 0.0) > 0 -> CapacitorFlow(-module.capacitorNeed!!.doubleValue, period)
            else -> null
        }
    }
    val hostileSources = hostileEffects.filter { it.enabled }.flatMap { it.source.modules.all } +
        moduleEffects.filter { it.enabled }.map { it.module }
    val neutralized = hostileSources.filter { it.isActive }.mapNotNull { module ->
        val amount = module.propertyOrNull(attributes.energyNeutralizerAmount)?.doubleValue ?: return@mapNotNull null
        val period = module.activationDuration?.doubleValue?.takeIf { it > 0 } ?: return@mapNotNull null
        CapacitorFlow(-amount, period, optional = true)
    }
    return own + neutralized
}

/**
 * Simulates [flows] on a capacitor of [capacity] that recharges fully in [rechargeTimeMillis].
 */
internal fun simulateCapacitor(capacity: Double, rechargeTimeMillis: Double, flows: List<CapacitorFlow>): CapacitorStability {
    if (flows.none { it.amount < 0 }) return CapacitorStability.Stable(1.0)
    if (capacity <= 0 || rechargeTimeMillis <= 0) return CapacitorStability.Unstable(0.0)

    val events = PriorityQueue<Pair<Double, CapacitorFlow>>(compareBy { it.first })
    flows.forEach { events.add(0.0 to it) }
    val endTime = maxOf(rechargeTimeMillis * 20, 3_600_000.0)
    var time = 0.0
    var level = capacity
    var minLevel = capacity
    while (true) {
        val (eventTime, flow) = events.poll()
        if (eventTime > endTime) break
        // Recharge between events follows the game's curve: C(t) = Cmax (1 + (sqrt(C0/Cmax) - 1) e^(-5t/tau))^2
        val root = 1 + (sqrt(level / capacity) - 1) * exp(-5 * (eventTime - time) / rechargeTimeMillis)
        level = capacity * root * root
        time = eventTime
        if (flow.amount < 0 && !flow.optional && level < -flow.amount)
            return CapacitorStability.Unstable(time / 1000)
        level = (level + flow.amount).coerceIn(0.0, capacity)
        // A neutralizer emptying the capacitor depletes it too
        if (level <= 0) return CapacitorStability.Unstable(time / 1000)
        if (time > endTime / 2) minLevel = minOf(minLevel, level)
        events.add(eventTime + flow.periodMillis to flow)
    }
    return CapacitorStability.Stable(minLevel / capacity)
}
