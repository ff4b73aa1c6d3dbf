/*
 * A module fitted into a rack of a fit, with its state, loaded charge and cycle settings, and the
 * figures the UI reads of it (resource needs, weapon damage, ranges, repair amounts). Also the
 * charge loaded into a module, and ModuleOrDrone, what modules and drone groups share.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.types.ChargeType
import eve.data.types.ModuleType
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SpoolupCycles

/**
 * What modules and drone groups have in common: they cycle, and may deal damage.
 */
abstract class ModuleOrDrone<T : EveItemType>(type: T) : EveItem<T>(type), FitItem {

    /** The duration of one cycle, in milliseconds. */
    abstract val activationDuration: AttributeProperty<Double>?

    val damageMultiplier: AttributeProperty<Double>? get() = propertyOrNull(fit.attributes.damageMultiplier)

    /** The damage pattern of one cycle, or null when it deals no damage. */
    abstract val volleyPattern: DamagePattern?

    /** Whether it is active (so it cycles). */
    abstract val isActive: Boolean

    /** The damage dealt per second of each type while active, or null when it deals no damage. */
    val dpsPattern: DamagePattern?
        get() {
            val volley = volleyPattern ?: return null
            val duration = activationDuration?.doubleValue ?: return null
            return if (duration <= 0) null else volley * (1000 / duration)
        }

    val optimalRange: AttributeProperty<Double>? get() = propertyOrNull(fit.attributes.maxRange)
    val falloffRange: AttributeProperty<Double>? get() = propertyOrNull(fit.attributes.falloff)
    val trackingSpeed: AttributeProperty<Double>? get() = propertyOrNull(fit.attributes.trackingSpeed)
}

/**
 * A module of a fit.
 */
class Module internal constructor(override val fit: Fit, type: ModuleType) : ModuleOrDrone<ModuleType>(type) {

    enum class State {
        OFFLINE, ONLINE, ACTIVE, OVERLOADED;

        fun isAtLeast(state: State) = ordinal >= state.ordinal
    }

    var state: State by mutableStateOf(State.ONLINE)
        internal set

    var loadedCharge: Charge? by mutableStateOf(null)
        internal set

    private val attributes get() = fit.attributes

    /** The property whose presence tells the module spools up (its maximum spool-up bonus). */
    val spoolupCyclesProperty: AttributeProperty<Double>? get() = propertyOrNull(attributes.damageMultiplierBonusMax)

    /** The property whose presence tells the module adapts its resistances. */
    val adaptationCyclesProperty: AttributeProperty<Double>? get() = propertyOrNull(attributes.resistanceShiftAmount)

    private var spoolupCyclesState: SpoolupCycles by mutableStateOf(SpoolupCycles.Maximum)
    private var adaptationCyclesState: AdaptationCycles by mutableStateOf(AdaptationCycles.Maximum)

    /** How many cycles the module has spooled up for; null for modules that don't spool up. */
    val spoolupCycles: SpoolupCycles? get() = if (spoolupCyclesProperty == null) null else spoolupCyclesState

    /** How many cycles the module has adapted for; null for modules that don't adapt. */
    val adaptationCycles: AdaptationCycles? get() = if (adaptationCyclesProperty == null) null else adaptationCyclesState

    fun setSpoolupCycles(scope: FittingEngine.ModificationScope, cycles: SpoolupCycles) {
        scope.touch(fit)
        spoolupCyclesState = cycles
    }

    fun setAdaptationCycles(scope: FittingEngine.ModificationScope, cycles: AdaptationCycles) {
        scope.touch(fit)
        adaptationCyclesState = cycles
    }

    override val isActive: Boolean get() = state.isAtLeast(State.ACTIVE)

    val canLoadCharges: Boolean get() = type.canLoadCharges

    val powerNeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.power)
    val cpuNeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.cpu)
    val calibrationNeed: AttributeProperty<Int>? get() = propertyOrNull(attributes.upgradeCost)

    override val activationDuration: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.duration) ?: propertyOrNull(attributes.speed)

    val capacitorNeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.capacitorNeed)

    val shieldHpBoosted: AttributeProperty<Double>? get() = propertyOrNull(attributes.shieldBonus)

    val unchargedArmorHpRepaired: AttributeProperty<Double>? get() = propertyOrNull(attributes.armorDamageAmount)

    val miningAmount: AttributeProperty<Double>? get() = propertyOrNull(attributes.miningAmount)

    private fun perSecond(amount: Double?) =
        activationDuration?.doubleValue?.takeIf { amount != null && it > 0 }?.let { amount!! * 1000 / it }

    /** Shield hitpoints this (local or remote) shield booster restores per second while active. */
    val shieldHpBoostedPerSecond: Double? get() = perSecond(shieldHpBoosted?.doubleValue)

    /** Armor hitpoints this (local or remote) armor repairer restores per second while active. */
    val armorHpRepairedPerSecond: Double?
        get() {
            val amount = unchargedArmorHpRepaired?.doubleValue ?: return null
            val pasteMultiplier = loadedCharge?.let { propertyOrNull(attributes.chargedArmorDamageMultiplier)?.doubleValue }
            return perSecond(amount * (pasteMultiplier ?: 1.0))
        }

    /** Structure hitpoints this (local or remote) hull repairer restores per second while active. */
    val structureHpRepairedPerSecond: Double? get() = perSecond(propertyOrNull(attributes.structureDamageAmount)?.doubleValue)

    /** What the module mines, or null for non-miners. */
    val miningInfo: MiningInfo?
        get() {
            val amount = miningAmount?.doubleValue ?: return null
            val duration = activationDuration?.doubleValue?.takeIf { it > 0 } ?: return null
            return MiningInfo(amount * 3_600_000 / duration)
        }

    class MiningInfo(val minedPerHour: Double)

    override val volleyPattern: DamagePattern?
        get() {
            if (!type.isTurret && !type.isLauncher) return null
            val charge = loadedCharge ?: return null
            val chargeDamage = charge.damagePattern ?: return null
            val multiplier = if (type.isLauncher) fit.character.missileDamageMultiplier.doubleValue
                else (damageMultiplier?.doubleValue ?: 1.0) * spoolupFactor
            return chargeDamage * multiplier
        }

    /** The extra damage factor of a spooled-up weapon at its set number of cycles. */
    private val spoolupFactor: Double
        get() {
            val max = spoolupCyclesProperty?.doubleValue ?: return 1.0
            val perCycle = propertyOrNull(attributes.damageMultiplierBonusPerCycle)?.doubleValue ?: return 1.0 + max
            return 1.0 + when (val cycles = spoolupCyclesState) {
                SpoolupCycles.Maximum -> max
                is SpoolupCycles.Number -> (perCycle * cycles.value).coerceAtMost(max)
            }
        }

    /** The damage per second while active; 0 for modules that deal none or aren't active. */
    val dps: Double get() = if (isActive) dpsPattern?.totalDamage ?: 0.0 else 0.0

    /** The volley damage; 0 for modules that deal none. */
    val volleyDamage: Double get() = volleyPattern?.totalDamage ?: 0.0

    /** Why the module can't be used where it is, or null when it can. */
    val illegalFittingReason: String? get() = fit.moduleIllegalityReason(this)
}

/**
 * A charge loaded into a module.
 */
class Charge internal constructor(val module: Module, type: ChargeType) : EveItem<ChargeType>(type), FitItem {

    override val fit: Fit get() = module.fit

    private val attributes get() = fit.attributes

    /** The damage properties of the charge, by damage type. */
    val damagePropertyByType: Map<DamageType, AttributeProperty<Double>>
        get() = DamageType.entries.mapNotNull { damageType -> propertyOrNull(attributes.damage[damageType.ordinal])?.let { damageType to it } }.toMap()

    internal val damagePattern: DamagePattern?
        get() = damagePropertyByType.takeIf { it.isNotEmpty() }?.let { byType ->
            DamagePattern(DoubleArray(4) { byType[DamageType.entries[it]]?.doubleValue ?: 0.0 })
        }

    val missileVelocity: AttributeProperty<Double>? get() = if (isMissile) property(attributes.maxVelocity) else null
    val missileFlightTime: AttributeProperty<Double>? get() = if (isMissile) property(attributes.maxFlightTime) else null

    private val isMissile get() = type.attributeValues.has(attributes.maxFlightTime)

    /**
     * The range of a missile: it flies its velocity for its flight time, whole seconds of which
     * reach [shortRange] for sure and [longRange] with [shortProbability] left to chance.
     */
    val missileRange: MissileRange?
        get() {
            val velocity = missileVelocity?.doubleValue ?: return null
            val flightTime = (missileFlightTime?.doubleValue ?: return null) / 1000
            val whole = kotlin.math.floor(flightTime)
            return MissileRange(velocity * whole, velocity * (whole + 1), 1 - (flightTime - whole))
        }

    class MissileRange(val shortRange: Double, val longRange: Double, val shortProbability: Double)
}

/**
 * The slot index of this module in its rack.
 */
fun Module.indexInRack(): Int = fit.modules.slotsInRack(type.slotType).indexOf(this)
