/*
 * The game data the program works with, read from the one data file in the resources
 * (eve/eve-data.json): categories, groups and the market tree, the dogma attributes and effects,
 * and every item type, sorted into its kind (ship, module, charge, drone, implant, booster,
 * subsystem, tactical mode, environment, skill or other). Types are found by id or by name; a
 * name lookup that fails throws, and the OrNull forms return null instead.
 */
package eve.data

import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.MiscItemType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Built only through load, from a decoded DataFile. Properties initialize top to bottom, so the
 * order matters: effects need attributes, createType needs groups, effects, attributes and
 * marketGroups, and the init that links ships to modes and subsystems needs the type lists above
 * it. Moving a declaration above what it reads would make it see an unset field.
 */
class EveData private constructor(file: DataFile) {

    /**
     * With duplicate ids, associate keeps the last record's name.
     */
    val categories: Map<Int, ItemCategory> = file.categories.associate { it.id to ItemCategory(it.id, it.name) }

    /**
     * A group whose category id has no record gets a new ItemCategory with that id and an empty
     * name, so later checks on category id still see the right number.
     */
    val groups: Map<Int, ItemGroup> = file.groups.associate {
        it.id to ItemGroup(it.id, it.name, categories[it.category] ?: ItemCategory(it.category, ""))
    }

    /**
     * valueOf turns the stored double into the attribute's Kotlin type: names in IntAttributeNames
     * truncate with toInt (hiSlots 3.0 becomes 3), and all others pass the double through.
     * Attributes casts the same names to Attribute<Int>, so that set and those lookups have to
     * agree.
     */
    val attributes = Attributes(file.attributes.map { a ->
        Attribute(
            id = a.id,
            name = a.name,
            displayName = a.displayName,
            unitId = a.unit,
            defaultValue = a.default,
            isStackable = a.stackable,
            highIsGood = a.highIsGood,
            valueOf = if (a.name in IntAttributeNames) { v: Double -> v.toInt() } else { v: Double -> v },
        )
    })

    /**
     * A category id matching no Effect.Category falls back to PASSIVE. Modifiers that toModifier
     * cannot map are dropped. A duration, discharge, range, falloff or tracking id naming no known
     * attribute becomes null.
     */
    val effects: Map<Int, Effect> = file.effects.associate { e ->
        e.id to Effect(
            id = e.id,
            name = e.name,
            category = Effect.Category.entries.firstOrNull { it.id == e.category } ?: Effect.Category.PASSIVE,
            modifiers = e.modifiers.mapNotNull { it.toModifier() },
            durationAttribute = e.duration?.let(attributes::getOrNull),
            dischargeAttribute = e.discharge?.let(attributes::getOrNull),
            rangeAttribute = e.range?.let(attributes::getOrNull),
            falloffAttribute = e.falloff?.let(attributes::getOrNull),
            trackingSpeedAttribute = e.tracking?.let(attributes::getOrNull),
            isOffensive = e.offensive,
            isAssistance = e.assistance,
        )
    }

    /**
     * Reads one modifier array laid out as [domain name, function name, modified attribute id,
     * modifying attribute id, operation id, optional group or skill id]. It returns null when any
     * of the first five matches nothing known. Element 5 becomes groupId only for
     * LocationGroupModifier and skillTypeId only for functions ending in SkillModifier. For
     * example, ["shipID", "LocationGroupModifier", a, b, 6, 55] gives SHIP, LOCATION_GROUP,
     * ADD_PERCENT and groupId 55 with no skillTypeId.
     */
    private fun JsonArray.toModifier(): AttributeModifier? {
        // The id is read once so the enum search can compare against it; -1 maps to PRE_ASSIGN and
        // 7 to POST_ASSIGN.
        val operationId = this[4].jsonPrimitive.int
        return AttributeModifier(
            domain = AttributeModifier.Domain.entries.firstOrNull { it.sdeName == this[0].jsonPrimitive.content } ?: return null,
            function = AttributeModifier.Function.entries.firstOrNull { it.sdeName == this[1].jsonPrimitive.content } ?: return null,
            modifiedAttribute = attributes.getOrNull(this[2].jsonPrimitive.int) ?: return null,
            modifyingAttribute = attributes.getOrNull(this[3].jsonPrimitive.int) ?: return null,
            // Operations the fitting engine doesn't know (such as skill training time) are dropped
            operation = AttributeModifier.Operation.entries.firstOrNull { it.id == operationId } ?: return null,
            groupId = getOrNull(5)?.jsonPrimitive?.int?.takeIf { this[1].jsonPrimitive.content == "LocationGroupModifier" },
            skillTypeId = getOrNull(5)?.jsonPrimitive?.int?.takeIf { this[1].jsonPrimitive.content.endsWith("SkillModifier") },
        )
    }

    /**
     * Assigned in the init below, before typesById, because createType resolves each type's market
     * group through it.
     */
    val marketGroups: MarketGroups

    /**
     * Builds every market group with its parent object linked in.
     */
    init {
        val byId = mutableMapOf<Int, MarketGroup>()
        val recordsById = file.marketGroups.associateBy { it.id }
        // This is memoized recursion. A group's parent is built first and cached in byId, so each
        // group is one object, reused wherever it is a parent. A parent id with no record is
        // treated as no parent, which makes that group a root.
        fun marketGroup(id: Int): MarketGroup = byId[id] ?: recordsById.getValue(id).let { record ->
            MarketGroup(record.id, record.name, record.parent?.takeIf { it in recordsById }?.let(::marketGroup))
        }.also { byId[id] = it }
        // Each record's id is in recordsById, so getValue cannot fail here.
        file.marketGroups.forEach { marketGroup(it.id) }
        marketGroups = MarketGroups(byId)
    }

    private val typesById: Map<Int, EveItemType>

    init {
        // These are ship records, the same category 6 that createType turns into ShipType. A
        // record whose group or category is unknown resolves to null and is left out. With
        // duplicate names, the last record wins.
        val shipsByName = file.types.filter { categories[groups[it.group]?.category?.id]?.id == 6 }.associateBy { it.name }
        // All types are created first; required skills are linked in a second pass because a skill
        // type may come later in the file than a type needing it.
        typesById = file.types.associate { record -> record.id to createType(record, shipsByName) }
        for (type in typesById.values) {
            // For each pair, the skill attribute's value is read as a type id and kept only if it
            // resolves to a SkillType. Its level is read from the paired attribute. For example,
            // values 500 and 3 give skill type 500 at level 3. toMap keeps the last level when the
            // same skill appears twice.
            type.requiredSkills = attributes.requiredSkills.mapNotNull { (skillAttr, levelAttr) ->
                val skill = type.attributeValues.getOrNull(skillAttr)?.toInt()?.let { typesById[it] } as? SkillType
                skill?.let { it to type.attributeValues.getDoubleValue(levelAttr).toInt() }
            }.toMap()
        }
    }

    /**
     * Sorts one record into its kind. The special tactical-mode and environment groups are checked
     * before the category number, so they win over it.
     */
    private fun createType(record: TypeRecord, shipsByName: Map<String, TypeRecord>): EveItemType {
        // An unknown group gets category 0, so the type ends up as a MiscItemType.
        val group = groups[record.group] ?: ItemGroup(record.group, "", ItemCategory(0, ""))
        // JSON object keys are strings, so each id is parsed back to an Int. Values for attribute
        // ids not in the data are dropped.
        val attributeValues = AttributeValues(record.attrs.entries.mapNotNull { (id, value) ->
            attributes.getOrNull(id.toInt())?.let { it to value }
        }.toMap())
        // Effect ids with no loaded effect are skipped.
        val typeEffects = record.effects.mapNotNull { effects[it] }
        val data = ItemTypeData(
            itemId = record.id,
            name = record.name,
            group = group,
            marketGroup = record.market?.let { marketGroups.byId[it] },
            volume = record.volume,
            mass = record.mass,
            capacity = record.capacity,
            radius = record.radius,
            attributeValues = attributeValues,
            effects = typeEffects,
            variationParentTypeId = record.parent,
            metaGroupId = record.meta,
        )
        // Null when the type lacks the attribute; a fractional value is truncated toward zero.
        fun intAttr(attribute: Attribute<*>) = attributeValues.getOrNull(attribute)?.toInt()
        return when {
            group.id == TACTICAL_MODE_GROUP_ID -> {
                // The owning ship is the first whose name plus a space begins the mode's name.
                // first throws when no ship matches.
                val ship = shipsByName.values.first { record.name.startsWith(it.name + " ") }
                // The mode's kind is the first Kind whose display name appears in the mode's name;
                // first throws when none does.
                val kind = TacticalModeType.Kind.entries.first { record.name.contains(it.displayName) }
                TacticalModeType(data, kind, ship.id)
            }
            group.id == ENVIRONMENT_GROUP_ID -> EnvironmentType(data)
            else -> when (group.category.id) {
                6 -> ShipType(data)
                7 -> {
                    // The slot comes from the first matching effect in the order high, medium,
                    // rig; a module with none of these effects counts as LOW.
                    val slotType = when {
                        typeEffects.any { it.name == "hiPower" } -> ModuleSlotType.HIGH
                        typeEffects.any { it.name == "medPower" } -> ModuleSlotType.MEDIUM
                        typeEffects.any { it.name == "rigSlot" } -> ModuleSlotType.RIG
                        else -> ModuleSlotType.LOW
                    }
                    ModuleType(data, slotType).apply {
                        // Values of zero or below are ignored, so empty charge-group attributes
                        // add nothing.
                        chargeGroupIds = attributes.chargeGroups.mapNotNull { intAttr(it) }.filter { it > 0 }.toSet()
                        chargeSize = intAttr(attributes.chargeSize)
                        maxGroupFitted = intAttr(attributes.maxGroupFitted)
                        maxTypeFitted = intAttr(attributes.maxTypeFitted)
                        rigSize = intAttr(attributes.rigSize)
                        // Unlike charge groups, these values are not filtered; every present value
                        // is kept.
                        canFitShipGroupIds = attributes.canFitShipGroups.mapNotNull { intAttr(it) }.toSet()
                        canFitShipTypeIds = attributes.canFitShipTypes.mapNotNull { intAttr(it) }.toSet()
                    }
                }
                8 -> ChargeType(data).apply {
                    chargeSize = intAttr(attributes.chargeSize)
                    // Every attribute whose name starts with launcherGroup is checked, not only
                    // the fixed launcherGroup field.
                    launcherGroupIds = attributes.filter { it.name.startsWith("launcherGroup") }.mapNotNull { intAttr(it) }.toSet()
                }
                16 -> SkillType(data)
                18 -> DroneType(data)
                // The boosterness attribute splits this category. Types that have it become
                // boosters, and each side effect is an effect with a modifier driven by a
                // booster...Penalty attribute. Types without it become implants, in slot 1 when
                // implantness is absent.
                20 -> {
                    val boosterSlot = intAttr(attributes.boosterness)
                    if (boosterSlot != null) {
                        BoosterType(data, boosterSlot, typeEffects.mapNotNull { effect ->
                            effect.modifiers.firstOrNull { it.modifyingAttribute.name.let { n -> n.startsWith("booster") && n.endsWith("Penalty") } }
                                ?.let { BoosterType.SideEffect(effect, it.modifyingAttribute) }
                        })
                    } else
                        ImplantType(data, intAttr(attributes.implantness) ?: 1)
                }
                // getValue throws for a subsystem group missing from SubsystemGroupKinds; a
                // missing fitsToShipType gives ship id 0.
                32 -> SubsystemType(
                    data,
                    kind = SubsystemGroupKinds.getValue(group.id),
                    shipTypeId = intAttr(attributes.fitsToShipType) ?: 0,
                )
                else -> MiscItemType(data)
            }
        }
    }

    /** Every type in the data. */
    val allTypes: Collection<EveItemType> get() = typesById.values

    /**
     * These lists are computed once and keep typesById's order, which is the file's order of first
     * appearance.
     */
    val shipTypes: List<ShipType> = typesById.values.filterIsInstance<ShipType>()
    val moduleTypes: List<ModuleType> = typesById.values.filterIsInstance<ModuleType>()
    val chargeTypes: List<ChargeType> = typesById.values.filterIsInstance<ChargeType>()
    val droneTypes: List<DroneType> = typesById.values.filterIsInstance<DroneType>()
    val implantTypes: List<ImplantType> = typesById.values.filterIsInstance<ImplantType>()
    val boosterTypes: List<BoosterType> = typesById.values.filterIsInstance<BoosterType>()
    val subsystemTypes: List<SubsystemType> = typesById.values.filterIsInstance<SubsystemType>()
    val tacticalModeTypes: List<TacticalModeType> = typesById.values.filterIsInstance<TacticalModeType>()
    val environmentTypes: List<EnvironmentType> = typesById.values.filterIsInstance<EnvironmentType>()
    val skillTypes: List<SkillType> = typesById.values.filterIsInstance<SkillType>()

    /** The type holding the character's own base attributes. */
    val characterType: MiscItemType = typesById.values.filterIsInstance<MiscItemType>().first { it.groupId == CHARACTER_GROUP_ID }

    /**
     * Runs after the type lists exist. Modes are sorted by Kind's declaration order, and
     * subsystems are grouped by kind for each ship.
     */
    init {
        for (ship in shipTypes) {
            ship.tacticalModes = tacticalModeTypes.filter { it.shipTypeId == ship.itemId }.sortedBy { it.kind }
            ship.subsystemTypes = subsystemTypes.filter { it.shipTypeId == ship.itemId }.groupBy { it.kind }
        }
    }

    /**
     * Ids that are not implant types are dropped, and the set's implants are ordered by slot.
     */
    val implantSets: List<ImplantSet> = file.implantSets.map { set ->
        ImplantSet(set.name, set.types.mapNotNull { typesById[it] as? ImplantType }.sortedBy { it.slot })
    }

    /**
     * Each attribute's list gives the low and high ends, so [0.9, 1.1] becomes 0.9..1.1. A list
     * with fewer than two values throws, and unknown attribute ids are dropped.
     */
    val mutaplasmids: List<Mutaplasmid> = file.mutaplasmids.map { m ->
        Mutaplasmid(m.id, m.name, m.types.toSet(), m.attrs.entries.mapNotNull { (id, range) ->
            attributes.getOrNull(id.toInt())?.let { it to range[0]..range[1] }
        }.toMap())
    }

    val mutaplasmidById: Map<Int, Mutaplasmid> = mutaplasmids.associateBy { it.id }

    /** The mutaplasmids that can mutate [type]. */
    fun mutaplasmidsFor(type: EveItemType): List<Mutaplasmid> = mutaplasmids.filter { type.itemId in it.targetTypeIds }

    /**
     * With duplicate names the last type wins, so name lookups can miss an earlier type of the
     * same name.
     */
    private val typesByName: Map<String, EveItemType> = typesById.values.associateBy { it.name }

    fun typeOrNull(id: Int): EveItemType? = typesById[id]

    fun typeOrNull(name: String): EveItemType? = typesByName[name]

    /**
     * A name that exists but belongs to another kind throws just like a missing name; for example,
     * moduleType given a ship's name throws.
     */
    private inline fun <reified T : EveItemType> named(name: String): T =
        typesByName[name] as? T ?: throw NoSuchElementException("No ${T::class.simpleName} named \"$name\"")

    fun shipType(name: String): ShipType = named(name)
    fun moduleType(name: String): ModuleType = named(name)
    fun chargeType(name: String): ChargeType = named(name)
    fun droneType(name: String): DroneType = named(name)
    fun implantType(name: String): ImplantType = named(name)
    fun boosterType(name: String): BoosterType = named(name)
    fun subsystemType(name: String): SubsystemType = named(name)
    fun environmentType(name: String): EnvironmentType = named(name)
    fun skillType(name: String): SkillType = named(name)

    /**
     * These return null both for unknown ids and for ids of another kind.
     */
    fun shipTypeOrNull(id: Int) = typesById[id] as? ShipType
    fun moduleTypeOrNull(id: Int) = typesById[id] as? ModuleType
    fun chargeTypeOrNull(id: Int) = typesById[id] as? ChargeType
    fun droneTypeOrNull(id: Int) = typesById[id] as? DroneType
    fun implantTypeOrNull(id: Int) = typesById[id] as? ImplantType
    fun boosterTypeOrNull(id: Int) = typesById[id] as? BoosterType
    fun subsystemTypeOrNull(id: Int) = typesById[id] as? SubsystemType
    fun tacticalModeTypeOrNull(id: Int) = typesById[id] as? TacticalModeType
    fun environmentTypeOrNull(id: Int) = typesById[id] as? EnvironmentType
    fun skillTypeOrNull(id: Int) = typesById[id] as? SkillType

    /** The charges [moduleType] can load. */
    fun chargesForModule(moduleType: ModuleType): List<ChargeType> = chargeTypes.filter { moduleType.canLoadCharge(it) }

    /**
     * The market tree, with the roots and groups the program browses by name.
     */
    inner class MarketGroups(internal val byId: Map<Int, MarketGroup>) {

        val all: Collection<MarketGroup> get() = byId.values

        /**
         * Root groups collect under the null key, which roots reads.
         */
        private val childrenByParent = byId.values.groupBy { it.parent }

        val roots: List<MarketGroup> = childrenByParent[null].orEmpty().sortedBy { it.name }

        /**
         * Passing null lists the roots.
         */
        fun childrenOf(group: MarketGroup?): List<MarketGroup> = childrenByParent[group].orEmpty().sortedBy { it.name }

        /** The types whose market group is [group] itself. */
        fun typesIn(group: MarketGroup): List<EveItemType> = typesByMarketGroup[group].orEmpty()

        /**
         * This is lazy because MarketGroups is built before typesById is assigned; the map is
         * first read on the first typesIn call, after construction.
         */
        private val typesByMarketGroup by lazy { typesById.values.filter { it.marketGroup != null }.groupBy { it.marketGroup } }

        /**
         * first throws NoSuchElementException when no group matches. parentName picks one group
         * out of several that share a name.
         */
        private fun named(name: String, parentName: String? = null) = byId.values.first {
            it.name == name && (parentName == null || it.parent?.name == parentName)
        }

        val ships = named("Ships")
        val shipEquipment = named("Ship Equipment")
        val ammoAndCharges = named("Ammunition & Charges")
        /**
         * Only the root group named Drones matches, since other groups may share the name.
         */
        val drones = byId.values.first { it.name == "Drones" && it.parent == null }
        val implants = named("Implants", "Implants & Boosters")
        val boosters = named("Booster", "Implants & Boosters")
        val attributeEnhancers = named("Attribute Enhancers")
        val skillHardwiring = named("Skill Hardwiring")
        val skills = named("Skills")
        val rigs = named("Rigs", "Ship and Module Modifications")
        val subsystems = named("Subsystems", "Ship and Module Modifications")
        val deployableStructures = named("Deployable Structures")
        val filaments = named("Filaments")
    }

    companion object {

        private const val TACTICAL_MODE_GROUP_ID = 1306
        private const val ENVIRONMENT_GROUP_ID = 920
        private const val CHARACTER_GROUP_ID = 1

        private val SubsystemGroupKinds = mapOf(
            958 to SubsystemType.Kind.CORE,
            954 to SubsystemType.Kind.DEFENSIVE,
            956 to SubsystemType.Kind.OFFENSIVE,
            957 to SubsystemType.Kind.PROPULSION,
        )

        // The attributes whose values are whole numbers: slots, hardpoints, counts and levels
        private val IntAttributeNames = setOf(
            "upgradeCost", "upgradeCapacity", "hiSlots", "medSlots", "lowSlots", "rigSlots", "turretSlotsLeft",
            "launcherSlotsLeft", "maxSubSystems", "hiSlotModifier", "medSlotModifier", "lowSlotModifier",
            "turretHardPointModifier", "launcherHardPointModifier", "rigSize", "maxGroupFitted", "maxTypeFitted",
            "maxGroupActive", "maxActiveDrones", "maxLockedTargets", "chargeSize", "skillLevel", "implantness",
            "boosterness", "subSystemSlot", "techLevel", "metaLevelOld",
        )

        /**
         * ignoreUnknownKeys lets the file carry fields the records don't declare without failing
         * decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Reads the game data from [input], the data file's contents.
         */
        fun load(input: InputStream): EveData = EveData(json.decodeFromString(input.bufferedReader().readText()))

        /**
         * Reads the game data from the program's resources.
         */
        fun loadStandard(): EveData =
            load(EveData::class.java.getResourceAsStream("/eve/eve-data.json") ?: error("Game data file missing"))
    }
}

/**
 * None of the lists has a default, so a file missing any of them fails to decode.
 */
@Serializable
private class DataFile(
    val categories: List<CategoryRecord>,
    val groups: List<GroupRecord>,
    val marketGroups: List<MarketGroupRecord>,
    val attributes: List<AttributeRecord>,
    val effects: List<EffectRecord>,
    val types: List<TypeRecord>,
    val implantSets: List<ImplantSetRecord>,
    val mutaplasmids: List<MutaplasmidRecord>,
)

@Serializable
private class CategoryRecord(val id: Int, val name: String)

@Serializable
private class GroupRecord(val id: Int, val name: String, val category: Int)

@Serializable
private class MarketGroupRecord(val id: Int, val name: String, val parent: Int? = null)

/**
 * Absent fields take these defaults: no display name or unit, default 0, stackable and
 * high-is-good.
 */
@Serializable
private class AttributeRecord(
    val id: Int,
    val name: String,
    val displayName: String? = null,
    val unit: Int? = null,
    val default: Double = 0.0,
    val stackable: Boolean = true,
    val highIsGood: Boolean = true,
)

@Serializable
private class EffectRecord(
    val id: Int,
    val name: String,
    val category: Int,
    val duration: Int? = null,
    val discharge: Int? = null,
    val range: Int? = null,
    val falloff: Int? = null,
    val tracking: Int? = null,
    val offensive: Boolean = false,
    val assistance: Boolean = false,
    val modifiers: List<JsonArray> = emptyList(),
)

/**
 * attrs maps attribute ids, written as string keys, to values. Missing sizes default to 0.
 */
@Serializable
private class TypeRecord(
    val id: Int,
    val name: String,
    val group: Int,
    val market: Int? = null,
    val volume: Double = 0.0,
    val mass: Double = 0.0,
    val capacity: Double = 0.0,
    val radius: Double = 0.0,
    val parent: Int? = null,
    val meta: Int? = null,
    val attrs: Map<String, Double> = emptyMap(),
    val effects: List<Int> = emptyList(),
)

@Serializable
private class ImplantSetRecord(val name: String, val types: List<Int>)

/**
 * Each attrs value lists the low and high end of the attribute's range.
 */
@Serializable
private class MutaplasmidRecord(val id: Int, val name: String, val types: List<Int>, val attrs: Map<String, List<Double>>)
