/*
 * What other fits, modules and drones do to a fit: remote effects (a whole fit's command,
 * hostile or friendly effects), module and drone effects (a single module or drone group acting
 * on the fit, kept in an auxiliary fit), and the damage effects that make up the fit's incoming
 * damage pattern. Also the cycle settings of spooling and adapting modules.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.types.ChargeType
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module

/**
 * The effects of the [source] fit on [fit].
 */
class RemoteEffect internal constructor(override val fit: Fit, val source: Fit) : FitItemWithEnabledState {
    override var enabled: Boolean by mutableStateOf(true)
        internal set
}

/**
 * The effects of one module on [fit]; the module is fitted to an auxiliary fit of [fit].
 */
class ModuleEffect internal constructor(override val fit: Fit, val module: Module) : FitItemWithEnabledState {
    override var enabled: Boolean by mutableStateOf(true)
        internal set
}

/**
 * The effects of one drone group on [fit]; the group is in an auxiliary fit of [fit].
 */
class DroneEffect internal constructor(override val fit: Fit, val droneGroup: DroneGroup) : FitItemWithEnabledState {
    override var enabled: Boolean by mutableStateOf(true)
        internal set
}

/**
 * A source of damage the fit takes, part of its incoming damage pattern.
 */
sealed class DamageEffect(override val fit: ixlavik.fitting.Fit) : FitItemWithEnabledState {

    override var enabled: Boolean by mutableStateOf(true)
        internal set

    /** The damage per second of each type this source deals. */
    abstract val pattern: DamagePattern

    fun setEnabled(scope: FittingEngine.ModificationScope, enabled: Boolean) {
        scope.touch(fit)
        this.enabled = enabled
    }

    /** [amount] fits like [source] firing at the fit. */
    class Fit internal constructor(fit: ixlavik.fitting.Fit, val amount: Int, val source: ixlavik.fitting.Fit) : DamageEffect(fit) {
        override val pattern: DamagePattern get() = source.firepower.dpsPattern * amount.toDouble()
    }

    /** [amount] volleys of a charge. */
    class Ammo internal constructor(fit: ixlavik.fitting.Fit, val amount: Int, val chargeType: ChargeType) : DamageEffect(fit) {
        override val pattern: DamagePattern
            get() = DamagePattern(DoubleArray(4) { chargeType.attributeValues[fit.attributes.damage[it]] * amount })
    }

    /** A group of drones, kept in an auxiliary fit, attacking the fit. */
    class Drone internal constructor(fit: ixlavik.fitting.Fit, val droneGroup: DroneGroup) : DamageEffect(fit) {
        override val pattern: DamagePattern get() = droneGroup.dpsPattern ?: DamagePattern.None
    }

    /** A fixed amount of damage of one type. */
    class ExactType internal constructor(fit: ixlavik.fitting.Fit, val damageType: DamageType, val damage: Double) : DamageEffect(fit) {
        override val pattern: DamagePattern get() = DamagePattern(DoubleArray(4) { if (it == damageType.ordinal) damage else 0.0 })
    }
}

/**
 * How many cycles a spooling weapon has spooled up for.
 */
sealed interface SpoolupCycles {
    data object Maximum : SpoolupCycles
    data class Number(val value: Double) : SpoolupCycles
}

/**
 * How many cycles a reactive hardener has adapted its resistances for.
 */
sealed interface AdaptationCycles {
    data object Maximum : AdaptationCycles
    data class Number(val cycleCount: Int) : AdaptationCycles
}
