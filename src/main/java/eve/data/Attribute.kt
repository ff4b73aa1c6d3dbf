/*
 * The game's dogma attributes and effects: an Attribute is a named numeric property of an item
 * type, typed by how its value is read (double, int or boolean). An Effect is a named behaviour of
 * an item type, active in one of the item's states, whose AttributeModifiers change an attribute of
 * some items (chosen by domain and filter) by an operation with the value of an attribute of the
 * effect's source. Attributes holds every attribute by id and names the ones the program reads.
 */
package eve.data

/**
 * A dogma attribute; two attributes are equal when their ids are.
 */
class Attribute<T : Any>(
    val id: Int,
    val name: String,
    val displayName: String?,
    val unitId: Int?,
    val defaultValue: Double,
    val isStackable: Boolean,
    val highIsGood: Boolean,
    val valueOf: (Double) -> T,
) {
    override fun equals(other: Any?) = other is Attribute<*> && other.id == id
    override fun hashCode() = id
    override fun toString() = name
}

/**
 * A change one effect makes to an attribute of the items its domain and function select.
 */
class AttributeModifier(
    val domain: Domain,
    val function: Function,
    val modifiedAttribute: Attribute<*>,
    val modifyingAttribute: Attribute<*>,
    val operation: Operation,
    val groupId: Int? = null,
    val skillTypeId: Int? = null,
) {

    /**
     * Whose items the modifier reaches: the effect's own item, its ship, its character, the
     * other item of a module–charge pair, or the target of a projected effect.
     */
    enum class Domain(val sdeName: String) {
        ITEM("itemID"), SHIP("shipID"), CHARACTER("charID"), OTHER("otherID"), TARGET("targetID"),
        STRUCTURE("structureID");
    }

    /**
     * Which items of the domain are modified: the domain item itself, everything located in it,
     * those of a group, those requiring a skill, or those owned by the character requiring a skill.
     */
    enum class Function(val sdeName: String) {
        ITEM("ItemModifier"), LOCATION("LocationModifier"), LOCATION_GROUP("LocationGroupModifier"),
        LOCATION_REQUIRED_SKILL("LocationRequiredSkillModifier"),
        OWNER_REQUIRED_SKILL("OwnerRequiredSkillModifier");
    }

    /**
     * The operations in the order the game applies them; [id] is the game's number for each.
     * MULTIPLY_PERCENT has no number of its own: the fitting engine uses it for percentages given
     * as a whole (100 leaves the value unchanged).
     */
    enum class Operation(val id: Int?) {
        PRE_ASSIGN(-1), PRE_MULTIPLY(0), PRE_DIVIDE(1), ADD(2), SUBTRACT(3), POST_MULTIPLY(4),
        POST_DIVIDE(5), ADD_PERCENT(6), MULTIPLY_PERCENT(null), POST_ASSIGN(7);

        /**
         * Returns [value] changed by [magnitude] through this operation.
         */
        fun apply(value: Double, magnitude: Double): Double = when (this) {
            PRE_ASSIGN, POST_ASSIGN -> magnitude
            PRE_MULTIPLY, POST_MULTIPLY -> value * magnitude
            PRE_DIVIDE, POST_DIVIDE -> if (magnitude == 0.0) value else value / magnitude
            ADD -> value + magnitude
            SUBTRACT -> value - magnitude
            ADD_PERCENT -> value * (1 + magnitude / 100)
            MULTIPLY_PERCENT -> value * magnitude / 100
        }

        /**
         * The factor this operation multiplies by, for operations subject to the stacking penalty.
         */
        fun multiplierOf(magnitude: Double): Double? = when (this) {
            PRE_MULTIPLY, POST_MULTIPLY -> magnitude
            PRE_DIVIDE, POST_DIVIDE -> if (magnitude == 0.0) 1.0 else 1 / magnitude
            ADD_PERCENT -> 1 + magnitude / 100
            MULTIPLY_PERCENT -> magnitude / 100
            else -> null
        }
    }
}

/**
 * A dogma effect of item types.
 */
class Effect(
    val id: Int,
    val name: String,
    val category: Category,
    val modifiers: List<AttributeModifier>,
    val durationAttribute: Attribute<*>?,
    val dischargeAttribute: Attribute<*>?,
    val rangeAttribute: Attribute<*>?,
    val falloffAttribute: Attribute<*>?,
    val trackingSpeedAttribute: Attribute<*>?,
    val isOffensive: Boolean = false,
    val isAssistance: Boolean = false,
) {
    /**
     * When the effect is in force: always, when the item is online, active or overloaded, on
     * the target of an active module, or in a whole solar system.
     */
    enum class Category(val id: Int) {
        PASSIVE(0), ACTIVE(1), TARGET(2), AREA(3), ONLINE(4), OVERLOAD(5), DUNGEON(6), SYSTEM(7);
    }

    override fun equals(other: Any?) = other is Effect && other.id == id
    override fun hashCode() = id
    override fun toString() = name
}

/**
 * All attributes by id, with the ones the program reads by name.
 */
class Attributes(all: Collection<Attribute<*>>) : Iterable<Attribute<*>> {

    private val byId = all.associateBy { it.id }
    private val byName = all.associateBy { it.name }

    override fun iterator() = byId.values.iterator()

    fun getOrNull(id: Int): Attribute<*>? = byId[id]

    operator fun get(id: Int): Attribute<*> = byId[id] ?: error("No attribute with id $id")

    fun getOrNull(name: String): Attribute<*>? = byName[name]

    @Suppress("UNCHECKED_CAST")
    private fun double(name: String) = (byName[name] ?: missing(name)) as Attribute<Double>

    @Suppress("UNCHECKED_CAST")
    private fun int(name: String) = (byName[name] ?: missing(name)) as Attribute<Int>

    // An attribute no type in the data has still gets an object, with its default value, so that
    // the engine can read it from any item.
    private fun missing(name: String) = Attribute(-name.hashCode(), name, null, null, 0.0, true, true) { it }

    val mass = double("mass")
    val volume = double("volume")
    val capacity = double("capacity")
    val hp = double("hp")
    val armorHp = double("armorHP")
    val shieldCapacity = double("shieldCapacity")
    val shieldRechargeRate = double("shieldRechargeRate")
    val power = double("power")
    val cpu = double("cpu")
    val powerOutput = double("powerOutput")
    val cpuOutput = double("cpuOutput")
    val upgradeCost = int("upgradeCost")
    val upgradeCapacity = int("upgradeCapacity")
    val hiSlots = int("hiSlots")
    val medSlots = int("medSlots")
    val lowSlots = int("lowSlots")
    val rigSlots = int("rigSlots")
    val turretSlotsLeft = int("turretSlotsLeft")
    val launcherSlotsLeft = int("launcherSlotsLeft")
    val maxSubSystems = int("maxSubSystems")
    val hiSlotModifier = int("hiSlotModifier")
    val medSlotModifier = int("medSlotModifier")
    val lowSlotModifier = int("lowSlotModifier")
    val turretHardPointModifier = int("turretHardPointModifier")
    val launcherHardPointModifier = int("launcherHardPointModifier")
    val rigSize = int("rigSize")
    val maxGroupFitted = int("maxGroupFitted")
    val maxTypeFitted = int("maxTypeFitted")
    val maxGroupActive = int("maxGroupActive")
    val droneCapacity = double("droneCapacity")
    val droneBandwidth = double("droneBandwidth")
    val droneBandwidthUsed = double("droneBandwidthUsed")
    val maxActiveDrones = int("maxActiveDrones")
    val droneControlDistance = double("droneControlDistance")
    val capacitorCapacity = double("capacitorCapacity")
    val rechargeRate = double("rechargeRate")
    val capacitorNeed = double("capacitorNeed")
    val capacitorBonus = double("capacitorBonus")
    val energyNeutralizerAmount = double("energyNeutralizerAmount")
    val duration = double("duration")
    val speed = double("speed")
    val reloadTime = double("reloadTime")
    val maxVelocity = double("maxVelocity")
    val agility = double("agility")
    val speedFactor = double("speedFactor")
    val speedBoostFactor = double("speedBoostFactor")
    val massAddition = double("massAddition")
    val signatureRadiusBonus = double("signatureRadiusBonus")
    val warpSpeedMultiplier = double("warpSpeedMultiplier")
    val baseWarpSpeed = double("baseWarpSpeed")
    val signatureRadius = double("signatureRadius")
    val scanResolution = double("scanResolution")
    val maxTargetRange = double("maxTargetRange")
    val maxLockedTargets = int("maxLockedTargets")
    val maxRange = double("maxRange")
    val falloff = double("falloff")
    val trackingSpeed = double("trackingSpeed")
    val damageMultiplier = double("damageMultiplier")
    val missileDamageMultiplier = double("missileDamageMultiplier")
    val maxFlightTime = double("explosionDelay")
    val armorDamageAmount = double("armorDamageAmount")
    val shieldBonus = double("shieldBonus")
    val chargedArmorDamageMultiplier = double("chargedArmorDamageMultiplier")
    val structureDamageAmount = double("structureDamageAmount")
    val miningAmount = double("miningAmount")
    val damageMultiplierBonus = double("damageMultiplierBonus")
    val rofBonus = double("rofBonus")
    val damageMultiplierBonusMax = double("damageMultiplierBonusMax")
    val damageMultiplierBonusPerCycle = double("damageMultiplierBonusPerCycle")
    val resistanceShiftAmount = double("resistanceShiftAmount")
    val chargeSize = int("chargeSize")
    val launcherGroup = int("launcherGroup")
    val skillLevel = int("skillLevel")
    val implantness = int("implantness")
    val boosterness = int("boosterness")
    val subSystemSlot = int("subSystemSlot")
    val fitsToShipType = int("fitsToShipType")
    val securityStatus = double("pilotSecurityStatus")
    val techLevel = int("techLevel")
    val metaLevel = int("metaLevelOld")

    val emDamage = double("emDamage")
    val thermalDamage = double("thermalDamage")
    val kineticDamage = double("kineticDamage")
    val explosiveDamage = double("explosiveDamage")

    /** The damage attributes of weapons, charges and drones, by damage type. */
    val damage = DamageType.entries.map { listOf(emDamage, thermalDamage, kineticDamage, explosiveDamage)[it.ordinal] }

    /** The resonance attributes of the shield, armor and structure layers, by damage type. */
    val shieldResonance = listOf("shieldEm", "shieldThermal", "shieldKinetic", "shieldExplosive").map { double("${it}DamageResonance") }
    val armorResonance = listOf("armorEm", "armorThermal", "armorKinetic", "armorExplosive").map { double("${it}DamageResonance") }
    val structureResonance = listOf("em", "thermal", "kinetic", "explosive").map { double("${it}DamageResonance") }

    /** The sensor strength attributes; a ship has one of the four kinds. */
    val sensorStrengths = listOf("Radar", "Ladar", "Magnetometric", "Gravimetric").map { double("scan${it}Strength") }

    /** The attributes holding a module's loadable charge groups. */
    val chargeGroups = listOf("chargeGroup1", "chargeGroup2", "chargeGroup3", "chargeGroup4", "chargeGroup5").mapNotNull { byName[it] }

    /** Pairs of required-skill and required-level attributes. */
    val requiredSkills = listOf(182 to 277, 183 to 278, 184 to 279, 1285 to 1286, 1289 to 1287, 1290 to 1288)
        .mapNotNull { (skill, level) -> byId[skill]?.let { s -> byId[level]?.let { l -> s to l } } }

    /** The attributes naming ship groups and types a module can be fitted to. */
    val canFitShipGroups = byId.values.filter { it.name.startsWith("canFitShipGroup") }
    val canFitShipTypes = byId.values.filter { it.name.startsWith("canFitShipType") }
}
