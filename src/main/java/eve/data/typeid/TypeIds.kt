/*
 * Tells kinds of items apart by the game's group ids, and, for rigs, which share a group with
 * other rigs, by the attributes their effects change. Each predicate is an extension of EveData,
 * so callers ask it within `with(eveData)`.
 */
package eve.data.typeid

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.ModuleType

// Module groups
private const val SHIELD_RECHARGER = 39
/**
 * Each of these constants is compared only with a type's groupId, which is its group's id, so a
 * wrong value makes its predicate false for every type rather than raising an error.
 */
private const val SHIELD_BOOSTER = 40
private const val PROPULSION_MODULE = 46
private const val SHIELD_POWER_RELAY = 57
private const val GYROSTABILIZER = 59
private const val ARMOR_REPAIR_UNIT = 62
private const val ARMOR_COATING = 98
private const val HEAT_SINK = 205
private const val SIGNAL_AMPLIFIER = 210
private const val TRACKING_ENHANCER = 211
private const val SENSOR_BOOSTER = 212
private const val TRACKING_COMPUTER = 213
private const val SHIELD_RESISTANCE_AMPLIFIER = 295
private const val MAGNETIC_FIELD_STABILIZER = 302
private const val ENERGIZED_ARMOR_MEMBRANE = 326
private const val ARMOR_HARDENER = 328
private const val SHIELD_BOOST_AMPLIFIER = 338
private const val BALLISTIC_CONTROL_SYSTEM = 367
private const val MINING_UPGRADE = 546
private const val DRONE_DAMAGE_MODULE = 645
private const val DRONE_CONTROL_RANGE_MODULE = 647
private const val INERTIAL_STABILIZER = 762
private const val NANOFIBER_INTERNAL_STRUCTURE = 763
private const val OVERDRIVE_INJECTOR_SYSTEM = 764
private const val EXPANDED_CARGOHOLD = 765
private const val SHIELD_FLUX_COIL = 770
private const val SHIELD_HARDENER = 77
private const val ARMOR_RESISTANCE_SHIFT_HARDENER = 1150
private const val SIGNATURE_SUPPRESSOR = 1154
private const val ANCILLARY_SHIELD_BOOSTER = 1156
private const val ANCILLARY_ARMOR_REPAIRER = 1199
private const val WARP_ACCELERATOR = 1289
private const val MISSILE_GUIDANCE_ENHANCER = 1395
private const val MISSILE_GUIDANCE_COMPUTER = 1396
private const val FLEX_SHIELD_HARDENER = 1700
private const val ENTROPIC_RADIATION_SINK = 1988
private const val VORTON_PROJECTOR_UPGRADE = 4067

// Rig groups
private const val RIG_ARMOR = 773
/**
 * A rig group holds several kinds of rig, so the predicates that use these constants also check
 * which attributes the rig's effects modify.
 */
private const val RIG_SHIELD = 774
private const val RIG_ENERGY_WEAPON = 775
private const val RIG_HYBRID_WEAPON = 776
private const val RIG_PROJECTILE_WEAPON = 777
private const val RIG_DRONES = 778
private const val RIG_LAUNCHER = 779
private const val RIG_NAVIGATION = 782
private const val RIG_RESOURCE_PROCESSING = 1232
private const val RIG_TARGETING = 1234

// Charge groups
private const val NANITE_REPAIR_PASTE = 916

/**
 * True only when every name given is modified by some effect of this type. With no names, all()
 * yields true. The check goes through modifiesAttribute, so it looks only at which attribute a
 * modifier targets, not at the size or sign of the change.
 */
private fun ModuleType.modifies(vararg attributeNames: String) = attributeNames.all { modifiesAttribute(it) }

/**
 * Whether this type lowers the resonance named [resonanceName], and no other resonance of the same
 * layer, through a modifier whose magnitude is not zero for this type.
 */
private fun ModuleType.lowersOnlyResonance(layerPrefix: String, resonanceName: String): Boolean {
    // Collects the modifiers of all effects and keeps those whose modified attribute name starts
    // with the layer prefix and ends with DamageResonance; with prefix "armor",
    // armorEmDamageResonance is kept and shieldEmDamageResonance is not.
    val lowered = effects.flatMap { it.modifiers }.filter {
        // A modifier counts only if its modifying attribute is non-zero for this type.
        // getDoubleValue falls back to the attribute's default when the type lacks the attribute.
        // The sign is not checked, only whether the value is zero.
        it.modifiedAttribute.name.startsWith(layerPrefix) && it.modifiedAttribute.name.endsWith("DamageResonance") &&
            attributeValues.getDoubleValue(it.modifyingAttribute) != 0.0
    }.map { it.modifiedAttribute.name }.toSet()
    // Compares whole sets. A rig touching both the em and thermal resonances gives a two-name set
    // and matches neither; a rig touching none gives an empty set and matches no name.
    return lowered == setOf(resonanceName)
}

/**
 * An extension of EveItemType rather than EveData, so it applies to any type, charges included,
 * and needs no eveData scope.
 */
fun EveItemType.isNaniteRepairPaste() = groupId == NANITE_REPAIR_PASTE

/**
 * The group-only predicates here never read their EveData receiver; it only scopes where they can
 * be called.
 */
fun EveData.isPropulsionModule(type: ModuleType) = type.groupId == PROPULSION_MODULE
fun EveData.isOverdrive(type: ModuleType) = type.groupId == OVERDRIVE_INJECTOR_SYSTEM
fun EveData.isNanofiberInternalStructure(type: ModuleType) = type.groupId == NANOFIBER_INTERNAL_STRUCTURE
fun EveData.isInertialStabilizer(type: ModuleType) = type.groupId == INERTIAL_STABILIZER
/**
 * Navigation rigs are split by which of maxVelocity and agility they modify: only speed gives this
 * one, only agility the next, and both the third. A rig matches at most one of these three.
 */
fun EveData.isAuxiliaryThrusters(type: ModuleType) = type.groupId == RIG_NAVIGATION && type.modifies("maxVelocity") && !type.modifies("agility")
fun EveData.isLowFrictionNozzleJoints(type: ModuleType) = type.groupId == RIG_NAVIGATION && type.modifies("agility") && !type.modifies("maxVelocity")
fun EveData.isPolycarbonEngineHousing(type: ModuleType) = type.groupId == RIG_NAVIGATION && type.modifies("agility", "maxVelocity")
fun EveData.isWarpAccelerator(type: ModuleType) = type.groupId == WARP_ACCELERATOR
/**
 * These two are tested separately from the three above, so a navigation rig is classed by any one
 * of these attributes it modifies.
 */
fun EveData.isHyperspatialVelocityOptimizer(type: ModuleType) = type.groupId == RIG_NAVIGATION && type.modifies("warpSpeedMultiplier")
fun EveData.isCargoholdOptimization(type: ModuleType) = type.groupId == RIG_NAVIGATION && type.modifies("capacity")
fun EveData.isShieldRecharger(type: ModuleType) = type.groupId == SHIELD_RECHARGER
fun EveData.isShieldPowerRelay(type: ModuleType) = type.groupId == SHIELD_POWER_RELAY
fun EveData.isShieldFluxCoil(type: ModuleType) = type.groupId == SHIELD_FLUX_COIL
/**
 * Shield rigs are told apart by the attribute they modify: shieldRechargeRate here, duration in
 * the next line.
 */
fun EveData.isCoreDefenseFieldPurger(type: ModuleType) = type.groupId == RIG_SHIELD && type.modifies("shieldRechargeRate")
fun EveData.isCoreDefenseOperationalSolidifier(type: ModuleType) = type.groupId == RIG_SHIELD && type.modifies("duration")
fun EveData.isExpandedCargohold(type: ModuleType) = type.groupId == EXPANDED_CARGOHOLD
fun EveData.isDroneLinkAugmentor(type: ModuleType) = type.groupId == DRONE_CONTROL_RANGE_MODULE
/**
 * Drone rigs share one group and are split by droneControlDistance and damageMultiplier.
 */
fun EveData.isDroneControlRangeAugmentor(type: ModuleType) = type.groupId == RIG_DRONES && type.modifies("droneControlDistance")
fun EveData.isSentryDamageAugmentor(type: ModuleType) = type.groupId == RIG_DRONES && type.modifies("damageMultiplier")
fun EveData.isSensorBooster(type: ModuleType) = type.groupId == SENSOR_BOOSTER
fun EveData.isSignalAmplifier(type: ModuleType) = type.groupId == SIGNAL_AMPLIFIER
/**
 * Targeting rigs are split by maxTargetRange and scanResolution.
 */
fun EveData.isIonicFieldProjector(type: ModuleType) = type.groupId == RIG_TARGETING && type.modifies("maxTargetRange")
fun EveData.isTargetingSystemSubcontroller(type: ModuleType) = type.groupId == RIG_TARGETING && type.modifies("scanResolution")
fun EveData.isBallisticControlSystem(type: ModuleType) = type.groupId == BALLISTIC_CONTROL_SYSTEM
fun EveData.isGyrostabilizer(type: ModuleType) = type.groupId == GYROSTABILIZER
fun EveData.isHeatSink(type: ModuleType) = type.groupId == HEAT_SINK
fun EveData.isMagneticFieldStabilizer(type: ModuleType) = type.groupId == MAGNETIC_FIELD_STABILIZER
fun EveData.isVortonTuningSystem(type: ModuleType) = type.groupId == VORTON_PROJECTOR_UPGRADE
fun EveData.isEntropicRadiationSink(type: ModuleType) = type.groupId == ENTROPIC_RADIATION_SINK
fun EveData.isDroneDamageAmplifier(type: ModuleType) = type.groupId == DRONE_DAMAGE_MODULE
/**
 * The energy, hybrid and projectile rig sets use the same five attribute names in the same order:
 * speed, damageMultiplier, falloff, maxRange and trackingSpeed. Only the group id tells the three
 * weapon kinds apart.
 */
fun EveData.isEnergyBurstAerator(type: ModuleType) = type.groupId == RIG_ENERGY_WEAPON && type.modifies("speed")
fun EveData.isEnergyCollisionAccelerator(type: ModuleType) = type.groupId == RIG_ENERGY_WEAPON && type.modifies("damageMultiplier")
fun EveData.isEnergyAmbitExtension(type: ModuleType) = type.groupId == RIG_ENERGY_WEAPON && type.modifies("falloff")
fun EveData.isEnergyLocusCoordinator(type: ModuleType) = type.groupId == RIG_ENERGY_WEAPON && type.modifies("maxRange")
fun EveData.isEnergyMetastasisAdjuster(type: ModuleType) = type.groupId == RIG_ENERGY_WEAPON && type.modifies("trackingSpeed")
/**
 * Same five attributes as the energy rigs above, within the hybrid weapon rig group.
 */
fun EveData.isHybridBurstAerator(type: ModuleType) = type.groupId == RIG_HYBRID_WEAPON && type.modifies("speed")
fun EveData.isHybridCollisionAccelerator(type: ModuleType) = type.groupId == RIG_HYBRID_WEAPON && type.modifies("damageMultiplier")
fun EveData.isHybridAmbitExtension(type: ModuleType) = type.groupId == RIG_HYBRID_WEAPON && type.modifies("falloff")
fun EveData.isHybridLocusCoordinator(type: ModuleType) = type.groupId == RIG_HYBRID_WEAPON && type.modifies("maxRange")
fun EveData.isHybridMetastasisAdjuster(type: ModuleType) = type.groupId == RIG_HYBRID_WEAPON && type.modifies("trackingSpeed")
/**
 * Same five attributes again, within the projectile weapon rig group.
 */
fun EveData.isProjectileBurstAerator(type: ModuleType) = type.groupId == RIG_PROJECTILE_WEAPON && type.modifies("speed")
fun EveData.isProjectileCollisionAccelerator(type: ModuleType) = type.groupId == RIG_PROJECTILE_WEAPON && type.modifies("damageMultiplier")
fun EveData.isProjectileAmbitExtension(type: ModuleType) = type.groupId == RIG_PROJECTILE_WEAPON && type.modifies("falloff")
fun EveData.isProjectileLocusCoordinator(type: ModuleType) = type.groupId == RIG_PROJECTILE_WEAPON && type.modifies("maxRange")
fun EveData.isProjectileMetastasisAdjuster(type: ModuleType) = type.groupId == RIG_PROJECTILE_WEAPON && type.modifies("trackingSpeed")
/**
 * Launcher rigs check missileDamageMultiplier rather than damageMultiplier, plus speed,
 * maxVelocity and explosionDelay.
 */
fun EveData.isBayLoadingAccelerator(type: ModuleType) = type.groupId == RIG_LAUNCHER && type.modifies("speed")
fun EveData.isWarheadCalefactionCatalyst(type: ModuleType) = type.groupId == RIG_LAUNCHER && type.modifies("missileDamageMultiplier")
fun EveData.isHydraulicBayThrusters(type: ModuleType) = type.groupId == RIG_LAUNCHER && type.modifies("maxVelocity")
fun EveData.isRocketFuelCachePartition(type: ModuleType) = type.groupId == RIG_LAUNCHER && type.modifies("explosionDelay")
fun EveData.isTrackingComputer(type: ModuleType) = type.groupId == TRACKING_COMPUTER
fun EveData.isTrackingEnhancer(type: ModuleType) = type.groupId == TRACKING_ENHANCER
fun EveData.isMissileGuidanceComputer(type: ModuleType) = type.groupId == MISSILE_GUIDANCE_COMPUTER
fun EveData.isMissileGuidanceEnhancer(type: ModuleType) = type.groupId == MISSILE_GUIDANCE_ENHANCER
/**
 * Unlike its neighbours, this does not check a group id; it needs both isLauncher and an effect
 * named useMissiles.
 */
fun EveData.isMissileLauncher(type: ModuleType) = type.isLauncher && type.hasEffect("useMissiles")
fun EveData.isShieldBoostAmplifier(type: ModuleType) = type.groupId == SHIELD_BOOST_AMPLIFIER
/**
 * Armor rigs split by armorDamageAmount and duration here, while the reinforcer lines below
 * classify armor rigs by resonance instead.
 */
fun EveData.isAuxiliaryNanoPump(type: ModuleType) = type.groupId == RIG_ARMOR && type.modifies("armorDamageAmount")
fun EveData.isNanobotAccelerator(type: ModuleType) = type.groupId == RIG_ARMOR && type.modifies("duration")
fun EveData.isMiningUpgrade(type: ModuleType) = type.groupId == MINING_UPGRADE
/**
 * Resource processing rigs are split by miningAmount and duration.
 */
fun EveData.isDeepCoreMiningOptimization(type: ModuleType) = type.groupId == RIG_RESOURCE_PROCESSING && type.modifies("miningAmount")
fun EveData.isIceHarvesterAccelerator(type: ModuleType) = type.groupId == RIG_RESOURCE_PROCESSING && type.modifies("duration")
fun EveData.isSignatureRadiusSuppressor(type: ModuleType) = type.groupId == SIGNATURE_SUPPRESSOR
/**
 * Matches either of two groups, so plain and ancillary repairers both count; the shield booster
 * check on the next line does the same.
 */
fun EveData.isArmorRepairerInclAncillary(type: ModuleType) = type.groupId == ARMOR_REPAIR_UNIT || type.groupId == ANCILLARY_ARMOR_REPAIRER
fun EveData.isShieldBoosterInclAncillary(type: ModuleType) = type.groupId == SHIELD_BOOSTER || type.groupId == ANCILLARY_SHIELD_BOOSTER
fun EveData.isArmorHardener(type: ModuleType) = type.groupId == ARMOR_HARDENER
fun EveData.isReactiveArmorHardener(type: ModuleType) = type.groupId == ARMOR_RESISTANCE_SHIFT_HARDENER
fun EveData.isArmorResistanceCoating(type: ModuleType) = type.groupId == ARMOR_COATING
fun EveData.isEnergizedArmorResistanceMembrane(type: ModuleType) = type.groupId == ENERGIZED_ARMOR_MEMBRANE
fun EveData.isShieldHardener(type: ModuleType) = type.groupId == SHIELD_HARDENER
fun EveData.isFlexShieldHardener(type: ModuleType) = type.groupId == FLEX_SHIELD_HARDENER
// The game data has this group only for blueprints so far, so it is matched by name
fun EveData.isReactiveShieldHardener(type: ModuleType) = type.group.name == "Shield Resistance Shift Hardener"
/**
 * Matched by group id, unlike the name match for the reactive shield hardener just above.
 */
fun EveData.isShieldResistanceAmplifier(type: ModuleType) = type.groupId == SHIELD_RESISTANCE_AMPLIFIER
/**
 * Armor reinforcers are told apart by the single armor resonance they change, through
 * lowersOnlyResonance. A rig that also changes another armor resonance matches none of these four.
 */
fun EveData.isEmArmorReinforcer(type: ModuleType) = type.groupId == RIG_ARMOR && type.lowersOnlyResonance("armor", "armorEmDamageResonance")
fun EveData.isThermalArmorReinforcer(type: ModuleType) = type.groupId == RIG_ARMOR && type.lowersOnlyResonance("armor", "armorThermalDamageResonance")
fun EveData.isKineticArmorReinforcer(type: ModuleType) = type.groupId == RIG_ARMOR && type.lowersOnlyResonance("armor", "armorKineticDamageResonance")
fun EveData.isExplosiveArmorReinforcer(type: ModuleType) = type.groupId == RIG_ARMOR && type.lowersOnlyResonance("armor", "armorExplosiveDamageResonance")
/**
 * The shield reinforcers work the same way, with the "shield" prefix, so armor resonance modifiers
 * are ignored when classing them.
 */
fun EveData.isEmShieldReinforcer(type: ModuleType) = type.groupId == RIG_SHIELD && type.lowersOnlyResonance("shield", "shieldEmDamageResonance")
fun EveData.isThermalShieldReinforcer(type: ModuleType) = type.groupId == RIG_SHIELD && type.lowersOnlyResonance("shield", "shieldThermalDamageResonance")
fun EveData.isKineticShieldReinforcer(type: ModuleType) = type.groupId == RIG_SHIELD && type.lowersOnlyResonance("shield", "shieldKineticDamageResonance")
/**
 * Last of the four shield checks; like the others, it needs the explosive resonance to be the only
 * shield resonance changed by a non-zero value.
 */
fun EveData.isExplosiveShieldReinforcer(type: ModuleType) = type.groupId == RIG_SHIELD && type.lowersOnlyResonance("shield", "shieldExplosiveDamageResonance")
