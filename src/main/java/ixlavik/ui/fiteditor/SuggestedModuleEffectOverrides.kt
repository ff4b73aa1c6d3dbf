/*
 * Builds a short display string for the fit statistic a fitted module most visibly changes, or
 * returns null when no suggestion fits. The entry function sorts the module type into a category
 * through EveData predicates and hands off to one helper per category. Most helpers first build
 * the set of properties that the module's own non-trivial effects modify, then collect values only
 * from fit items whose properties fall in that set, and format the result. Helpers return null
 * when nothing is affected or when the affected items disagree, so a single misleading number is
 * never shown.
 */
package ixlavik.ui.fiteditor

import eve.data.*
import eve.data.typeid.*
import eve.data.types.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.ModuleOrDrone
import ixlavik.ui.fiteditor.effects.displayedModuleRange

/**
 * The branches are tried in order and the first match wins, so a type matched by two predicates
 * gets the earlier category; the predicates resolve against the EveData of IxlavikContext
 * through the surrounding with block.
 */
fun suggestedModuleEffectOverride(module: Module): String? {
    val fit = module.fit
    val moduleType = module.type

    return with(IxlavikContext.eveData) {
        when {
            // Modules affecting fit.propulsion.maxVelocity.
            isPropulsionModule(moduleType) ||
                isOverdrive(moduleType) ||
                isAuxiliaryThrusters(moduleType) ||
                isNanofiberInternalStructure(moduleType) ->
                fit.propulsion.maxVelocity.asSpeed()

            // Modules affecting align time.
            isInertialStabilizer(moduleType) ||
                isLowFrictionNozzleJoints(moduleType) ||
                isPolycarbonEngineHousing(moduleType) ->
                fit.propulsion.alignTime.asAlignTime()

            // Warp speed modifiers.
            isWarpAccelerator(moduleType) ||
                isHyperspatialVelocityOptimizer(moduleType) ->
                fit.propulsion.warpSpeed.asWarpSpeed()

            // Modules affecting shield regeneration.
            isShieldRecharger(moduleType) ||
                isShieldPowerRelay(moduleType) ||
                isShieldFluxCoil(moduleType) ||
                isCoreDefenseFieldPurger(moduleType) ->
                fit.defenses.shield.peakRegenEhpPerSecond.asHitpointsPerSecond(true)

            // Modules affecting total cargo capacity.
            isExpandedCargohold(moduleType) ||
                isCargoholdOptimization(moduleType) ->
                fit.cargohold.capacity.total.asVolume()

            // Like the propulsion, align, warp, shield regen and cargo branches above, this
            // reports the fit-wide value without checking whether the module's effects actually
            // touch it.
            isDroneLinkAugmentor(moduleType) ||
                isDroneControlRangeAugmentor(moduleType) ->
                fit.drones.controlRange.value.asDistance()

            // Modules affecting targeting stats.
            isSensorBooster(moduleType) ||
                isSignalAmplifier(moduleType) ||
                isIonicFieldProjector(moduleType) ||
                isTargetingSystemSubcontroller(moduleType) ->
                targetingText(module)

            // Reports the summed DPS of every weapon and drone the upgrade modifies.
            isDamageUpgrade(moduleType) ->
                affectedDpsText(module)

            isTurretRangeOrTrackingUpgrade(moduleType) ->
                affectedTurretRangeOrTrackingText(module)

            // Missile range modifiers.
            isMissileGuidanceComputer(moduleType) ||
                isMissileGuidanceEnhancer(moduleType) ||
                isHydraulicBayThrusters(moduleType) ||
                isRocketFuelCachePartition(moduleType) ->
                affectedMissileRangeText(module)

            // Local repair modifiers.
            isShieldBoostAmplifier(moduleType) ||
                isAuxiliaryNanoPump(moduleType) ||
                isNanobotAccelerator(moduleType) ||
                isCoreDefenseOperationalSolidifier(moduleType) ->
                affectedLocalRepairRateText(module)

            // Mining yield modifiers.
            isMiningUpgrade(moduleType) ||
                isDeepCoreMiningOptimization(moduleType) ||
                isIceHarvesterAccelerator(moduleType) ->
                affectedMiningYieldText(module)

            // Modules affecting signature radius.
            isSignatureRadiusSuppressor(moduleType) -> {
                // The signature radius is reported only when the suppressor has a non-nil effect
                // on it; otherwise the branch yields null.
                fit.ship.signatureRadius.takeIf { it in affectedProperties(module) }?.let {
                    it.value.asSignatureRadius()
                }
            }

            // Modules affecting resistances.
            isResistanceModule(moduleType) -> affectedResistancesText(module)

            else -> null
        }
    }
}

/**
 * Groups damage upgrades for turrets, missiles, drones and sentries, so a single DPS helper serves
 * all of them.
 */
private fun EveData.isDamageUpgrade(moduleType: ModuleType): Boolean {
    return isBallisticControlSystem(moduleType) ||
        isGyrostabilizer(moduleType) ||
        isHeatSink(moduleType) ||
        isMagneticFieldStabilizer(moduleType) ||
        isVortonTuningSystem(moduleType) ||
        isEntropicRadiationSink(moduleType) ||
        isDroneDamageAmplifier(moduleType) ||
        isEnergyBurstAerator(moduleType) ||
        isEnergyCollisionAccelerator(moduleType) ||
        isHybridBurstAerator(moduleType) ||
        isHybridCollisionAccelerator(moduleType) ||
        isProjectileBurstAerator(moduleType) ||
        isProjectileCollisionAccelerator(moduleType) ||
        isBayLoadingAccelerator(moduleType) ||
        isWarheadCalefactionCatalyst(moduleType) ||
        isSentryDamageAugmentor(moduleType)
}

/**
 * Groups modules that change turret optimal, falloff or tracking.
 */
private fun EveData.isTurretRangeOrTrackingUpgrade(moduleType: ModuleType): Boolean {
    return isTrackingComputer(moduleType) ||
        isTrackingEnhancer(moduleType) ||
        isEnergyAmbitExtension(moduleType) ||
        isEnergyLocusCoordinator(moduleType) ||
        isEnergyMetastasisAdjuster(moduleType) ||
        isHybridAmbitExtension(moduleType) ||
        isHybridLocusCoordinator(moduleType) ||
        isHybridMetastasisAdjuster(moduleType) ||
        isProjectileAmbitExtension(moduleType) ||
        isProjectileLocusCoordinator(moduleType) ||
        isProjectileMetastasisAdjuster(moduleType)
}

/**
 * Groups multi-type hardeners, coatings and amplifiers together with single-damage-type
 * reinforcers.
 */
private fun EveData.isResistanceModule(moduleType: ModuleType): Boolean {
    return isArmorHardener(moduleType) ||
        isReactiveArmorHardener(moduleType) ||
        isArmorResistanceCoating(moduleType) ||
        isEnergizedArmorResistanceMembrane(moduleType) ||
        isShieldHardener(moduleType) ||
        isFlexShieldHardener(moduleType) ||
        isReactiveShieldHardener(moduleType) ||
        isShieldResistanceAmplifier(moduleType) ||
        isEmArmorReinforcer(moduleType) ||
        isExplosiveArmorReinforcer(moduleType) ||
        isKineticArmorReinforcer(moduleType) ||
        isThermalArmorReinforcer(moduleType) ||
        isEmShieldReinforcer(moduleType) ||
        isExplosiveShieldReinforcer(moduleType) ||
        isKineticShieldReinforcer(moduleType) ||
        isThermalShieldReinforcer(moduleType)
}

/**
 * Returns one resistance, or a min–max span across every resonance the module touches.
 */
private fun EveData.affectedResistancesText(module: Module): String? {
    val affectedProperties = affectedProperties(module)
    val defenses = module.fit.defenses
    val resonances = when {
        // Reactive hardeners use all four resonances of their own layer without consulting
        // affectedProperties; other modules contribute only resonances they actually modify,
        // across the shield, armor and structure layers.
        isReactiveArmorHardener(module.type) ->
            DamageType.entries.map { defenses.armor.resonances[it].value }

        isReactiveShieldHardener(module.type) ->
            DamageType.entries.map { defenses.shield.resonances[it].value }

        else ->
            listOf(defenses.shield, defenses.armor, defenses.structure)
                .flatMap { defense ->
                    DamageType.entries.mapNotNull { damageType ->
                        defense.resonances[damageType]
                            .takeIf { it in affectedProperties }
                            ?.value
                    }
                }
    }
    // Returns null when the module modifies no resonance, for example when all of its effects are
    // nil.
    if (resonances.isEmpty()) return null

    // The largest resonance gives the smallest resistance, hence max feeds min and min feeds max;
    // resonances 0.5 and 0.3 give roughly 50% and 70%.
    val minResistance = resonanceAsResistancePercentageWithPrecisionAtMost(resonances.max(), maxPrecision = 1)
    val maxResistance = resonanceAsResistancePercentageWithPrecisionAtMost(resonances.min(), maxPrecision = 1)

    // With equal ends only one percentage is shown; otherwise the lower one loses its percent
    // sign, giving text such as "50–70%".
    return if (minResistance == maxResistance) {
        maxResistance
    } else {
        "${minResistance.removeSuffix("%")}–$maxResistance"
    }
}

/**
 * The first affected stat wins in the order range, scan resolution, sensor strength, so a module
 * touching several stats shows only the first.
 */
private fun targetingText(module: Module): String? {
    val affectedProperties = affectedProperties(module)
    val targeting = module.fit.targeting

    return when {
        targeting.targetingRange in affectedProperties -> targeting.targetingRange.value.asDistance()
        targeting.scanResolution in affectedProperties -> targeting.scanResolution.value.asScanResolution()
        targeting.sensors.strength in affectedProperties -> targeting.sensors.strength.value.asSensorStrength()
        else -> null
    }
}

private fun EveData.affectedDpsText(module: Module): String? {
    val fit = module.fit
    val affectedProperties = affectedProperties(module)
    // A modified character missile damage multiplier marks every missile launcher as affected,
    // even though the launcher's own properties are unchanged.
    val missileDamageAffected = fit.character.missileDamageMultiplier in affectedProperties
    // A weapon counts if its own cycle or damage multiplier is modified, if it is a launcher
    // covered by the missile multiplier, or if a damage property of its loaded charge is modified.
    fun isAffectedWeapon(weapon: Module): Boolean {
        return weapon.isAffectedByProperties(affectedProperties) ||
            (missileDamageAffected && isMissileLauncher(weapon.type)) ||
            (weapon.loadedCharge?.damagePropertyByType?.values?.any { it in affectedProperties } == true)
    }
    // takeIf yields null for unaffected weapons and drones, which mapNotNull then drops; only
    // active drones are considered.
    val values =
        fit.modules.all.mapNotNull { weapon ->
            weapon.dps.takeIf { isAffectedWeapon(weapon) }
        } +
        fit.drones.active.mapNotNull { drone ->
            drone.totalDps.takeIf { drone.isAffectedByProperties(affectedProperties) }
        }

    // Returns null for an empty list rather than a zero DPS string.
    return if (values.isEmpty()) null else values.sum().asDps()
}

private fun affectedTurretRangeOrTrackingText(module: Module): String? {
    val affectedProperties = affectedProperties(module)
    val ranges = mutableListOf<Pair<Double, Double?>>()
    val trackingSpeeds = mutableListOf<Double>()

    module.fit.modules.all.forEach { turret ->
        val optimalRange = turret.optimalRange
        val falloffRange = turret.falloffRange
        val trackingSpeed = turret.trackingSpeed
        // Each turret contributes either its range or its tracking, and range wins by branch order
        // when both are affected.
        when {
            optimalRange != null &&
                (optimalRange in affectedProperties || falloffRange in affectedProperties) ->
                ranges += optimalRange.value to falloffRange?.value
            trackingSpeed != null && trackingSpeed in affectedProperties ->
                trackingSpeeds += trackingSpeed.value
        }
    }

    return when {
        // If some turrets had range modified and others tracking, the result is ambiguous, so
        // nothing is suggested.
        ranges.isNotEmpty() && trackingSpeeds.isNotEmpty() -> null
        // A range is shown only when all affected turrets share one optimal/falloff pair; two
        // identical guns yield that pair, mixed guns yield null. If both lists are empty, the
        // tracking path returns null.
        ranges.isNotEmpty() -> ranges.singleDistinctOrNull()?.let { asRange(it.first, it.second) }
        else -> trackingSpeeds.singleDistinctOrNull()?.let { it.asTrackingSpeed() }
    }
}

private fun affectedMissileRangeText(module: Module): String? {
    val affectedProperties = affectedProperties(module)
    val affectedLaunchers = module.fit.modules.all.filter { launcher ->
        val missile = launcher.loadedCharge ?: return@filter false
        // A launcher counts only if it holds a charge with a known range whose velocity or flight
        // time is modified.
        missile.missileRange != null &&
            (
                missile.missileVelocity in affectedProperties ||
                    missile.missileFlightTime in affectedProperties
                )
    }

    // The (short range, long range, short probability) triples must all match; the first launcher
    // then stands in for all of them when formatting. An empty list yields null.
    return affectedLaunchers
        .mapNotNull {
            it.loadedCharge?.missileRange?.let { missileRange ->
                Triple(
                    missileRange.shortRange,
                    missileRange.longRange,
                    missileRange.shortProbability,
                )
            }
        }
        .singleDistinctOrNull()
        ?.let { _ -> suggestedItemText(displayedModuleRange(affectedLaunchers.first())) }
}

/**
 * For example, [3, 3] gives 3, while [3, 4] and [] both give null.
 */
private fun <T> List<T>.singleDistinctOrNull(): T? = distinct().singleOrNull()

private fun EveData.affectedLocalRepairRateText(module: Module): String? {
    val fit = module.fit
    val affectedProperties = affectedProperties(module)
    // A repairer counts if its cycle time, shield boost amount or uncharged armor repair amount is
    // modified.
    val repairRates = fit.modules.all.mapNotNull { repairer ->
        val isAffected = repairer.activationDuration in affectedProperties ||
            repairer.shieldHpBoosted in affectedProperties ||
            repairer.unchargedArmorHpRepaired in affectedProperties
        if (!isAffected) {
            return@mapNotNull null
        }
        when {
            // Raw HP per second is converted to EHP through the matching layer's resonances, so
            // shield and armor rates can be summed.
            isShieldBoosterInclAncillary(repairer.type) -> {
                // A repairer without a per-second rate is skipped rather than counted as zero.
                fit.defenses.shield.toEhp(repairer.shieldHpBoostedPerSecond ?: return@mapNotNull null)
            }

            isArmorRepairerInclAncillary(repairer.type) -> {
                fit.defenses.armor.toEhp(repairer.armorHpRepairedPerSecond ?: return@mapNotNull null)
            }

            else -> null
        }
    }

    return if (repairRates.isEmpty()) {
        null
    } else {
        repairRates.sum().asHitpointsPerSecond(true)
    }
}

private fun affectedMiningYieldText(module: Module): String? {
    val affectedProperties = affectedProperties(module)
    val yields = module.fit.modules.all.mapNotNull { miner ->
        if (miner.activationDuration in affectedProperties || miner.miningAmount in affectedProperties) {
            // Modules without mining info are dropped, so only miners contribute to the hourly
            // total.
            miner.miningInfo?.minedPerHour
        } else {
            null
        }
    }

    return if (yields.isEmpty()) null else yields.sum().asVolumePerHour()
}

/**
 * Keeps only effects without a context effect and with a real change, then gathers their target
 * properties into a set for the membership checks used by every helper above.
 */
private fun affectedProperties(module: Module): Set<AttributeProperty<*>?> {
    return module.appliedEffects
        .filter { it.contextEffect == null && !it.isNil }
        .mapNotNullTo(mutableSetOf(), AppliedEffect::targetProperty)
}

private val AppliedEffect.isNil: Boolean
    get() {
        // A missing magnitude is never treated as nil, so such effects still count as affecting
        // their property.
        val magnitude = magnitude ?: return false
        // An effect is nil when its operation leaves the value unchanged: adding 0, a
        // multiply-percent of 100, or multiplying or dividing by 1. Every other operation is never
        // treated as nil.
        return when (operation) {
            AttributeModifier.Operation.ADD,
            AttributeModifier.Operation.SUBTRACT,
            AttributeModifier.Operation.ADD_PERCENT ->
                magnitude == 0.0

            AttributeModifier.Operation.MULTIPLY_PERCENT ->
                magnitude == 100.0

            AttributeModifier.Operation.PRE_MULTIPLY,
            AttributeModifier.Operation.POST_MULTIPLY,
            AttributeModifier.Operation.POST_DIVIDE ->
                magnitude == 1.0

            else -> false
        }
    }

/**
 * A module or drone counts as affected when its cycle time or damage multiplier is among the
 * modified properties.
 */
private fun ModuleOrDrone<*>.isAffectedByProperties(affectedProperties: Set<AttributeProperty<*>?>): Boolean {
    return activationDuration in affectedProperties ||
        damageMultiplier in affectedProperties
}
