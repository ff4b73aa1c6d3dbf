/*
 * The short texts the fit editor shows for what an item does: a module's own figures (damage,
 * repairs, capacitor transfer, mining) and its range; the changes an implant, booster or
 * environment makes to the fit's attributes; and what a subsystem adds to the ship's slots and
 * hardpoints and how it changes the ship.
 */
package ixlavik.ui.fiteditor.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.*
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.EveItem
import ixlavik.fitting.items.*
import kotlin.math.abs

/**
 * The figures of [module], for [count] modules like it when given: its damage, repairs,
 * capacitor drain or boost, and mining, per second (per hour for mining).
 */
fun displayedModuleEffects(module: Module, count: Int? = null): List<String> {
    val times = (count ?: 1).toDouble()
    val attributes = module.fit.attributes
    val durationSeconds = module.activationDuration?.doubleValue?.takeIf { it > 0 }?.div(1000)
    fun perSecond(amount: Double?) = if (amount == null || durationSeconds == null) null else amount / durationSeconds * times
    return listOfNotNull(
        module.dpsPattern?.totalDamage?.let { (it * times).asDps() },
        module.shieldHpBoostedPerSecond?.let { (it * times).asHitpointsPerSecond() },
        module.armorHpRepairedPerSecond?.let { (it * times).asHitpointsPerSecond() },
        module.structureHpRepairedPerSecond?.let { (it * times).asHitpointsPerSecond() },
        perSecond(module.propertyOrNull(attributes.energyNeutralizerAmount)?.doubleValue)?.let { "-" + it.asCapacitorEnergyPerSecond() },
        perSecond(module.loadedCharge?.propertyOrNull(attributes.capacitorBonus)?.doubleValue)?.let { "+" + it.asCapacitorEnergyPerSecond() },
        module.miningInfo?.let { (it.minedPerHour * times).asVolumePerHour() },
    )
}

/**
 * The range of [module]: its optimal range and falloff, or the range of its missiles; empty when
 * it has none.
 */
fun displayedModuleRange(module: Module): List<String> {
    val missileRange = module.loadedCharge?.missileRange
    return listOfNotNull(
        when {
            missileRange != null ->
                if (missileRange.shortProbability >= 1.0) missileRange.shortRange.asDistance()
                else "${missileRange.shortRange.asDistance(false)}–${missileRange.longRange.asDistance()}"
            module.optimalRange != null -> asRange(module.optimalRange!!.doubleValue, module.falloffRange?.doubleValue)
            else -> null
        }
    )
}

/**
 * The changes the item's effects make to the properties of the items of its fit, such as
 * "+5% Shield Capacity"; a change reaching several items is shown once.
 */
private fun EveItem<*>.displayedEffects(): List<String> =
    appliedEffects.filter { it.contextEffect == null }.mapNotNull(AppliedEffect::displayText).distinct()

private fun AppliedEffect.displayText(): String? {
    val attribute = targetProperty?.attribute ?: return null
    val magnitude = magnitude ?: return null
    val name = attribute.displayName ?: attribute.name
    fun number(value: Double) = "%.2f".format(java.util.Locale.US, value).trimEnd('0').trimEnd('.')
    fun signed(value: Double) = (if (value >= 0) "+" else "-") + number(abs(value))
    return when (operation) {
        AttributeModifier.Operation.ADD_PERCENT -> if (magnitude == 0.0) null else "${signed(magnitude)}% $name"
        AttributeModifier.Operation.MULTIPLY_PERCENT -> if (magnitude == 100.0) null else "${signed(magnitude - 100)}% $name"
        AttributeModifier.Operation.PRE_MULTIPLY, AttributeModifier.Operation.POST_MULTIPLY ->
            if (magnitude == 1.0) null else "${signed((magnitude - 1) * 100)}% $name"
        AttributeModifier.Operation.PRE_DIVIDE, AttributeModifier.Operation.POST_DIVIDE ->
            if (magnitude == 1.0) null else "${signed((1 / magnitude - 1) * 100)}% $name"
        AttributeModifier.Operation.ADD -> if (magnitude == 0.0) null else "${signed(magnitude)} $name"
        AttributeModifier.Operation.SUBTRACT -> if (magnitude == 0.0) null else "${signed(-magnitude)} $name"
        else -> null
    }
}

fun displayedImplantEffects(implant: Implant): List<String> = implant.displayedEffects()

fun displayedEnvironmentEffects(environment: Environment): List<String> = environment.displayedEffects()

fun displayedTacticalModeEffects(tacticalMode: TacticalMode): List<String> = tacticalMode.displayedEffects()
fun displayedBoosterEffects(booster: Booster): List<String> = booster.displayedEffects()

/** The implant's effects, computed again when the fit is recalculated. */
@Composable
fun Implant.rememberDisplayedImplantEffects(): List<String> = remember(this, appliedEffects) { displayedEffects() }

/** The booster's effects (side effects included, when active), computed again when the fit is recalculated. */
@Composable
fun rememberDisplayedBoosterEffects(booster: Booster): List<String> =
    remember(booster, booster.appliedEffects) { booster.displayedEffects() }

/** The environment's effects, computed again when the fit is recalculated. */
@Composable
fun rememberDisplayedEnvironmentEffects(environment: Environment): List<String> =
    remember(environment, environment.appliedEffects) { environment.displayedEffects() }

/**
 * The slots and hardpoints a subsystem adds to its ship, such as "H3 M2 L1 T2 Ln3" in
 * [condensedDesc].
 */
class SubsystemFitResources(val condensedDesc: String)

/**
 * What [subsystemType] adds to the ship's slots and hardpoints; null when it adds none.
 */
fun displayedSubsystemFitResources(subsystemType: SubsystemType): SubsystemFitResources? {
    val parts = with(IxlavikContext.eveData.attributes) {
        listOf(hiSlotModifier to "H", medSlotModifier to "M", lowSlotModifier to "L", turretHardPointModifier to "T", launcherHardPointModifier to "Ln")
    }.mapNotNull { (attribute, label) -> subsystemType.attributeValues[attribute].takeIf { it != 0 }?.let { "$label$it" } }
    return if (parts.isEmpty()) null else SubsystemFitResources(parts.joinToString(" "))
}

/**
 * How [subsystemType] changes its ship: the bonuses of its effects, by attribute, such as
 * "+10% Maximum Velocity"; null when it has none.
 */
fun shortEffectDescription(@Suppress("UNUSED_PARAMETER") eveData: EveData, subsystemType: SubsystemType): String? {
    val bonuses = subsystemType.effects.flatMap { it.modifiers }
        .filter { it.domain == AttributeModifier.Domain.SHIP }
        .mapNotNull { modifier ->
            val name = modifier.modifiedAttribute.displayName ?: modifier.modifiedAttribute.name
            val value = subsystemType.attributeValues.getOrNull(modifier.modifyingAttribute)?.takeIf { it != 0.0 } ?: return@mapNotNull null
            when (modifier.operation) {
                AttributeModifier.Operation.ADD_PERCENT -> "${if (value > 0) "+" else ""}${value.toInt()}% $name"
                AttributeModifier.Operation.ADD -> "${if (value > 0) "+" else ""}${value.toInt()} $name"
                else -> null
            }
        }
        .distinct()
    return if (bonuses.isEmpty()) null else bonuses.joinToString(", ")
}
