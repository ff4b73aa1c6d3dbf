/*
 * A fit: a ship with its character and skill set, the modules in its racks, drones, implants,
 * boosters, cargohold, environments, tactical mode, subsystems, the remote effects on it and its
 * incoming damage. Its figures (fitting resources, defenses, capacitor, propulsion, targeting,
 * firepower, remote repairs) are read from the properties the engine computed, so reading them in
 * the UI recomposes when they change. The item lists are changed only by the engine's
 * ModificationScope.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.Effect
import eve.data.ModuleSlotType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import eve.data.uniformIfNullOrNone
import eve.data.utils.ValueByEnum
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import kotlin.math.asinh
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

class Fit internal constructor(
    val engine: FittingEngine,
    shipType: ShipType,
    skillSet: SkillSet,
    /** The fit this one holds module or drone effects for, or null for a regular fit. */
    val auxiliaryFitOf: Fit? = null,
) {
    val eveData get() = engine.eveData
    val attributes get() = engine.eveData.attributes

    val ship = Ship(this, shipType)
    val character = Character(this, eveData.characterType, skillSet)
    internal val skills = eveData.skillTypes.map { Skill(this, it) }

    internal val racks = ModuleSlotType.entries.associateWith { mutableStateOf(emptyList<Module?>()) }

    /** The modules, by rack and slot. */
    val modules = Modules()

    inner class Modules {
        /** The rack's slots, empty ones as null: as many as the ship has, or more if modules sit beyond them. */
        fun slotsInRack(slotType: ModuleSlotType): List<Module?> =
            racks.getValue(slotType).value.let { stored -> List(max(fitting.slots[slotType], stored.size)) { stored.getOrNull(it) } }

        /** The number of slots of the rack, counting occupied slots beyond the ship's. */
        fun slotsInRackCount(slotType: ModuleSlotType): Int = slotsInRack(slotType).size

        /** The slots worth showing: the ship's slots and any occupied slot beyond them. */
        fun relevantSlotCount(slotType: ModuleSlotType): Int =
            max(fitting.slots[slotType], slotsInRack(slotType).indexOfLast { it != null } + 1)

        fun inSlot(slotType: ModuleSlotType, slotIndex: Int): Module? = slotsInRack(slotType).getOrNull(slotIndex)

        val all: List<Module> get() = ModuleSlotType.entries.flatMap { slotsInRack(it).filterNotNull() }

        /** Modules of the rack, without empty slots. */
        fun rack(slotType: ModuleSlotType): List<Module> = slotsInRack(slotType).filterNotNull()
    }

    internal var droneList by mutableStateOf(emptyList<DroneGroup>())
    internal var implantList by mutableStateOf(emptyList<Implant>())
    internal var boosterList by mutableStateOf(emptyList<Booster>())
    internal var cargoList by mutableStateOf(emptyList<CargoItem>())
    internal var environmentList by mutableStateOf(emptyList<Environment>())
    internal var tacticalModeItem by mutableStateOf<TacticalMode?>(null)
    internal var subsystems by mutableStateOf<ValueByEnum<SubsystemType.Kind, Subsystem?>?>(
        if (shipType.usesSubsystems) ValueByEnum(arrayOfNulls(SubsystemType.Kind.entries.size)) else null
    )
    internal var commandEffects by mutableStateOf(emptyList<RemoteEffect>())
    internal var hostileEffects by mutableStateOf(emptyList<RemoteEffect>())
    internal var friendlyEffects by mutableStateOf(emptyList<RemoteEffect>())
    internal var moduleEffects by mutableStateOf(emptyList<ModuleEffect>())
    internal var droneEffects by mutableStateOf(emptyList<DroneEffect>())
    internal var damageEffects by mutableStateOf(emptyList<DamageEffect>())

    /** The auxiliary fits holding this fit's module and drone effects, by whether they are hostile. */
    internal val auxiliaryFits = mutableMapOf<Boolean, Fit>()

    /** The capacitor figures of the last recalculation. */
    internal var capacitorStability by mutableStateOf<CapacitorStability>(CapacitorStability.Stable(1.0))

    val tacticalMode: TacticalMode? get() = tacticalModeItem

    val subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem?>? get() = subsystems

    val environments: List<Environment> get() = environmentList

    val drones = Drones()

    inner class Drones {
        val all: List<DroneGroup> get() = droneList
        val active: List<DroneGroup> get() = droneList.filter { it.active }
        val controlRange: AttributeProperty<Double> get() = character.property(attributes.droneControlDistance)
        val capacity = Resource({ droneList.sumOf { it.type.volume * it.size } }, { ship.property(attributes.droneCapacity).doubleValue })
        val bandwidth = Resource(
            { droneList.filter { it.active }.sumOf { (it.propertyOrNull(attributes.droneBandwidthUsed)?.doubleValue ?: 0.0) * it.size } },
            { ship.property(attributes.droneBandwidth).doubleValue },
        )
        val activeCount = Resource({ droneList.filter { it.active }.sumOf { it.size } }, { character.property(attributes.maxActiveDrones).value })
    }

    val implants = Implants()

    inner class Implants {
        val fitted: List<Implant> get() = implantList
        fun inSlot(slotIndex: Int): Implant? = implantList.firstOrNull { it.slotIndex == slotIndex }
    }

    val boosters = Boosters()

    inner class Boosters {
        val fitted: List<Booster> get() = boosterList
        fun inSlot(slotIndex: Int): Booster? = boosterList.firstOrNull { it.slotIndex == slotIndex }
    }

    val cargohold = Cargohold()

    inner class Cargohold {
        val contents: List<CargoItem> get() = cargoList
        val capacity = Resource({ cargoList.sumOf { it.volume } }, { ship.property(attributes.capacity).doubleValue })
    }

    val remoteEffects = RemoteEffects()

    inner class RemoteEffects {
        val command = EffectSet(null) { commandEffects }
        val hostile = EffectSet(true) { hostileEffects }
        val friendly = EffectSet(false) { friendlyEffects }
        val allModule: List<ModuleEffect> get() = moduleEffects
        val allDrone: List<DroneEffect> get() = droneEffects

        /** Remote effects of one kind; its module and drone effects are those of its [hostile] auxiliary fit. */
        inner class EffectSet internal constructor(val hostile: Boolean?, private val list: () -> List<RemoteEffect>) {
            /** The effects of other fits; module and drone effects are not among them. */
            val allExcludingAuxiliary: List<RemoteEffect> get() = list()
            val module: List<ModuleEffect> get() = moduleEffects.filter { hostile != null && it.module.fit == auxiliaryFits[hostile] }
            val drone: List<DroneEffect> get() = droneEffects.filter { hostile != null && it.droneGroup.fit == auxiliaryFits[hostile] }
        }
    }

    val incomingDamage = IncomingDamage()

    inner class IncomingDamage {
        val effects: List<DamageEffect> get() = damageEffects

        /** The damage per second of each type the fit takes; all zero when nothing damages it. */
        val pattern: DamagePattern
            get() = damageEffects.filter { it.enabled }.fold(DamagePattern.None) { sum, effect -> sum + effect.pattern }
    }

    /**
     * An amount of a resource used out of the total available.
     */
    class Resource<T : Number>(private val usedValue: () -> T, private val totalValue: () -> T) {
        val used: T get() = usedValue()
        val total: T get() = totalValue()
        val available: Double get() = total.toDouble() - used.toDouble()
    }

    val fitting = Fitting()

    inner class Fitting {
        private fun onlineSum(attribute: Attribute<Double>) =
            modules.all.filter { it.state.isAtLeast(Module.State.ONLINE) }.sumOf { it.propertyOrNull(attribute)?.doubleValue ?: 0.0 }

        private fun subsystemSum(attribute: Attribute<Int>) = subsystems?.values?.sumOf { it?.type?.attributeValues?.get(attribute) ?: 0 } ?: 0

        val cpu = Resource({ onlineSum(attributes.cpu) }, { ship.property(attributes.cpuOutput).doubleValue })
        val power = Resource({ onlineSum(attributes.power) }, { ship.property(attributes.powerOutput).doubleValue })
        val calibration = Resource(
            { modules.rack(ModuleSlotType.RIG).sumOf { it.calibrationNeed?.value ?: 0 } },
            { ship.property(attributes.upgradeCapacity).value },
        )
        val turretHardpoints = Resource(
            { modules.all.count { it.type.isTurret } },
            { ship.turretHardpoints.value + subsystemSum(attributes.turretHardPointModifier) },
        )
        val launcherHardpoints = Resource(
            { modules.all.count { it.type.isLauncher } },
            { ship.launcherHardpoints.value + subsystemSum(attributes.launcherHardPointModifier) },
        )

        /** The number of slots in each rack. */
        val slots: ValueByEnum<ModuleSlotType, Int>
            get() = ValueByEnum.of(ModuleSlotType.entries) {
                when (it) {
                    ModuleSlotType.HIGH -> ship.property(attributes.hiSlots).value + subsystemSum(attributes.hiSlotModifier)
                    ModuleSlotType.MEDIUM -> ship.property(attributes.medSlots).value + subsystemSum(attributes.medSlotModifier)
                    ModuleSlotType.LOW -> ship.property(attributes.lowSlots).value + subsystemSum(attributes.lowSlotModifier)
                    ModuleSlotType.RIG -> ship.property(attributes.rigSlots).value
                }
            }
    }

    /** The friendly modules and drones acting on this fit: from friendly fits and module/drone effects. */
    internal fun remoteRepairSources(): List<ModuleOrDroneSource> =
        friendlyEffects.filter { it.enabled }.flatMap { it.source.modules.all + it.source.drones.all } +
            moduleEffects.filter { it.enabled }.map { it.module } +
            droneEffects.filter { it.enabled }.map { it.droneGroup }

    val defenses = Defenses()

    inner class Defenses {
        val shield = ItemDefense(this@Fit, "Shield", attributes.shieldCapacity, attributes.shieldResonance) { it.shieldHpBoostedPerSecond }
        val armor = ItemDefense(this@Fit, "Armor", attributes.armorHp, attributes.armorResonance) { it.armorHpRepairedPerSecond }
        val structure = ItemDefense(this@Fit, "Structure", attributes.hp, attributes.structureResonance) { it.structureHpRepairedPerSecond }

        val hp: Double get() = shield.hp.doubleValue + armor.hp.doubleValue + structure.hp.doubleValue
        val ehp: Double get() = shield.ehp + armor.ehp + structure.ehp
    }

    val capacitor = Capacitor()

    inner class Capacitor {
        val capacity: AttributeProperty<Double> get() = ship.property(attributes.capacitorCapacity)

        /** The time to recharge fully from empty, in milliseconds. */
        val rechargeTime: AttributeProperty<Double> get() = ship.property(attributes.rechargeRate)

        /** The highest rate of passive recharge (at a quarter of capacity), per second. */
        val peakRechargeRate: Double
            get() = rechargeTime.doubleValue.let { if (it <= 0) 0.0 else 2.5 * capacity.doubleValue * 1000 / it }

        /** The energy per second active modules use, and hostile neutralizers drain, on average. */
        val averageDrain: Double get() = capacitorFlows().filter { it.amount < 0 }.sumOf { -it.amount * 1000 / it.periodMillis }

        /** The energy per second capacitor boosters and friendly transfers add, on average. */
        val peakGain: Double get() = capacitorFlows().filter { it.amount > 0 }.sumOf { it.amount * 1000 / it.periodMillis }

        val stability: CapacitorStability get() = capacitorStability
    }

    val propulsion = Propulsion()

    inner class Propulsion {
        val maxVelocity: Double get() = ship.property(attributes.maxVelocity).doubleValue
        val mass: AttributeProperty<Double> get() = ship.property(attributes.mass)
        val inertiaModifier: AttributeProperty<Double> get() = ship.property(attributes.agility)

        /** The time to align for warp, in seconds. */
        val alignTime: Double get() = -ln(0.25) * mass.doubleValue * inertiaModifier.doubleValue / 1_000_000

        /** The warp speed, in AU per second. */
        val warpSpeed: Double
            get() = ship.property(attributes.baseWarpSpeed).doubleValue * ship.property(attributes.warpSpeedMultiplier).doubleValue
    }

    val targeting = Targeting()

    inner class Targeting {
        val targetingRange: AttributeProperty<Double> get() = ship.property(attributes.maxTargetRange)
        val scanResolution: AttributeProperty<Double> get() = ship.property(attributes.scanResolution)
        val maxLockedTargets: Int
            get() = minOf(ship.property(attributes.maxLockedTargets).value, character.property(attributes.maxLockedTargets).value)
        val sensors = Sensors()

        inner class Sensors {
            /** The ship's strongest sensor strength, which is the kind it has. */
            val strength: AttributeProperty<Double>
                get() = attributes.sensorStrengths.map { ship.property(it) }.maxBy { it.doubleValue }
        }
    }

    val firepower = Firepower()

    inner class Firepower {
        private val sources get() = modules.all.filter { it.isActive } + drones.active

        val dpsPattern: DamagePattern get() = sources.mapNotNull { it.dpsPattern }.fold(DamagePattern.None, DamagePattern::plus)
        val totalDps: Double get() = dpsPattern.totalDamage
        val volleyDamage: Double get() = sources.sumOf { it.volleyPattern?.totalDamage ?: 0.0 }
    }

    val remoteRepairs = RemoteRepairs()

    /**
     * The rates at which the fit's remote repairers and repair drones can repair another ship.
     */
    inner class RemoteRepairs {
        val modules = RepairRates { this@Fit.modules.all.filter { it.isActive && it.type.isRemoteRepairer } }
        val drones = RepairRates { this@Fit.drones.active.filter { it.type.hasEffect(Effect.Category.TARGET) } }

        inner class RepairRates(private val sources: () -> List<ModuleOrDroneSource>) {
            private fun rate(shield: Boolean, armor: Boolean) = sources().sumOf { source ->
                val attribute = when {
                    shield -> attributes.shieldBonus
                    armor -> attributes.armorDamageAmount
                    else -> attributes.structureDamageAmount
                }
                val amount = source.propertyOrNull(attribute)?.doubleValue ?: 0.0
                val duration = source.activationDuration?.doubleValue?.takeIf { it > 0 } ?: return@sumOf 0.0
                amount * (if (source is DroneGroup) source.size else 1) * 1000 / duration
            }

            val shieldHpBoostedPerSecond: Double get() = rate(shield = true, armor = false)
            val armorHpRepairedPerSecond: Double get() = rate(shield = false, armor = true)
            val structureHpRepairedPerSecond: Double get() = rate(shield = false, armor = false)
        }
    }

    /**
     * The regular (not auxiliary) fits whose effects reach this fit, directly or through module
     * and drone effects.
     */
    internal val affectingFits: List<Fit>
        get() = (commandEffects + hostileEffects + friendlyEffects).map { it.source } + auxiliaryFits.values

    internal fun moduleIllegalityReason(module: Module): String? {
        val slotType = module.type.slotType
        if (module.indexInRackOrNull() ?: 0 >= fitting.slots[slotType]) return "No such slot"
        if (!ship.canFit(module.type)) return "Incompatible for ship"
        val all = modules.all
        module.type.maxGroupFitted?.let { max -> if (all.count { it.type.groupId == module.type.groupId } > max) return "Group max. exceeded" }
        module.type.maxTypeFitted?.let { max -> if (all.count { it.type.itemId == module.type.itemId } > max) return "Type max. exceeded" }
        if (module.type.isTurret && fitting.turretHardpoints.run { used > total }) return "Not enough turret hardpoints"
        if (module.type.isLauncher && fitting.launcherHardpoints.run { used > total }) return "Not enough launcher hardpoints"
        val maxActive = module.propertyOrNull(attributes.maxGroupActive)?.value
        if (maxActive != null && module.isActive && all.count { it.isActive && it.type.groupId == module.type.groupId } > maxActive)
            return "Too many of this group active"
        return null
    }

    internal fun droneIllegalityReason(droneGroup: DroneGroup): String? = when {
        drones.capacity.run { used > total } -> "Drone bay capacity exceeded"
        droneGroup.active && drones.bandwidth.run { used > total } -> "Drone bandwidth exceeded"
        droneGroup.active && drones.activeCount.run { used > total } -> "Too many drones active"
        else -> null
    }

    private fun Module.indexInRackOrNull() = modules.slotsInRack(type.slotType).indexOf(this).takeIf { it >= 0 }

    override fun toString() = "Fit(${ship.type.name})"
}

/**
 * One layer of a ship's defense.
 */
class ItemDefense internal constructor(
    private val fit: Fit,
    val name: String,
    private val hpAttribute: Attribute<Double>,
    resonanceAttributes: List<Attribute<Double>>,
    private val moduleRepairs: (Module) -> Double?,
) {
    val hp: AttributeProperty<Double> get() = fit.ship.property(hpAttribute)

    val resonances: ValueByEnum<DamageType, AttributeProperty<Double>> =
        ValueByEnum.of(DamageType.entries) { fit.ship.property(resonanceAttributes[it.ordinal]) }

    /** How many times less damage the layer takes than it would without resistances. */
    val resistFactor: Double
        get() {
            val pattern = fit.incomingDamage.pattern.uniformIfNullOrNone().normalized()!!
            val damageTaken = DamageType.entries.sumOf { pattern[it] * resonances[it].doubleValue }
            return if (damageTaken <= 0) Double.POSITIVE_INFINITY else 1 / damageTaken
        }

    fun toEhp(hp: Double) = hp * resistFactor

    val ehp: Double get() = toEhp(hp.doubleValue)

    val hpRepairedLocally: Double
        get() = fit.modules.all.filter { it.isActive && !it.type.isRemoteRepairer }.sumOf { moduleRepairs(it) ?: 0.0 }

    val hpRepairedRemotely: Double
        get() = fit.remoteRepairSources().filter { it.isActive }.sumOf { source ->
            when (source) {
                is Module -> moduleRepairs(source) ?: 0.0
                is DroneGroup -> droneRepairs(source) ?: 0.0
                else -> 0.0
            }
        }

    private fun droneRepairs(drones: DroneGroup): Double? {
        val attribute = when (hpAttribute) {
            fit.attributes.shieldCapacity -> fit.attributes.shieldBonus
            fit.attributes.armorHp -> fit.attributes.armorDamageAmount
            else -> fit.attributes.structureDamageAmount
        }
        val amount = drones.propertyOrNull(attribute)?.doubleValue ?: return null
        val duration = drones.activationDuration?.doubleValue?.takeIf { it > 0 } ?: return null
        return amount * drones.size * 1000 / duration
    }

    val ehpRepairedLocally: Double get() = toEhp(hpRepairedLocally)
    val ehpRepairedRemotely: Double get() = toEhp(hpRepairedRemotely)

    /** The highest rate of passive shield regeneration (at a quarter of capacity). */
    val peakRegenHpPerSecond: Double
        get() {
            if (hpAttribute != fit.attributes.shieldCapacity) return 0.0
            val rechargeTime = fit.ship.property(fit.attributes.shieldRechargeRate).doubleValue / 1000
            return if (rechargeTime <= 0) 0.0 else 2.5 * hp.doubleValue / rechargeTime
        }

    val peakRegenEhpPerSecond: Double get() = toEhp(peakRegenHpPerSecond)
}

/** A module or drone group, as a source of effects. */
internal typealias ModuleOrDroneSource = ixlavik.fitting.items.ModuleOrDrone<*>

private val eve.data.types.ModuleType.isRemoteRepairer: Boolean
    get() = effects.any { it.category == Effect.Category.TARGET && it.isAssistance }

/**
 * How many times less damage a resonance lets through: 0.25 gives 4.
 */
fun resistFactor(resonance: Double): Double = if (resonance <= 0) Double.POSITIVE_INFINITY else 1 / resonance

/**
 * The time, in seconds, to lock a target of [signatureRadius] metres with a scan resolution of
 * [scanResolution] millimetres.
 */
fun lockTime(scanResolution: Double, signatureRadius: Double): Double =
    40_000 / (scanResolution * asinh(signatureRadius).let { it * it })

/**
 * The effectiveness (1 at full strength) of an effect with an [optimalRange] and [falloffRange]
 * (metres) at [distance]: full within optimal, half at optimal plus falloff.
 */
fun effectivenessAtDistance(distance: Double, optimalRange: Double, falloffRange: Double): Double = when {
    distance <= optimalRange -> 1.0
    falloffRange <= 0 -> 0.0
    else -> exp(-ln(2.0) * ((distance - optimalRange) / falloffRange).let { it * it })
}

/**
 * How many of [chargeType] fit into [moduleType], or null when it can't load them.
 */
fun maxLoadedChargeAmount(moduleType: eve.data.types.ModuleType, chargeType: eve.data.types.ChargeType): Int? =
    if (!moduleType.canLoadCharge(chargeType) || chargeType.volume <= 0) null
    else (moduleType.capacity / chargeType.volume + 1e-9).toInt()
