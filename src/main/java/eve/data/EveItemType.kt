/*
 * The base of every item type in the game data: its id, name, group, market group, physical size,
 * attribute values, effects and required skills, and the variant family it belongs to. Mutated
 * types (a base type changed by a mutaplasmid) carry their Mutation. Also ItemGroup, ItemCategory
 * and MarketGroup, and AttributeValues, the attribute values of one type.
 */
package eve.data

import eve.data.types.SkillType

/**
 * The values of the attributes a type defines.
 */
class AttributeValues(values: Map<Attribute<*>, Double>) : Iterable<Map.Entry<Attribute<*>, Double>> {

    private val values = values.toMutableMap()

    /** Changes a value; only the attribute values of mutated types are ever changed. */
    internal fun set(attribute: Attribute<*>, value: Double) {
        values[attribute] = value
    }


    fun has(attribute: Attribute<*>) = attribute in values

    /**
     * The type's value of [attribute], or the attribute's default when the type has none.
     */
    operator fun <T : Any> get(attribute: Attribute<T>): T = attribute.valueOf(values[attribute] ?: attribute.defaultValue)

    fun getDoubleValue(attribute: Attribute<*>): Double = values[attribute] ?: attribute.defaultValue

    fun getOrNull(attribute: Attribute<*>): Double? = values[attribute]

    override fun iterator() = values.entries.iterator()

    /**
     * These values with [changes] put over them.
     */
    fun with(changes: Map<Attribute<*>, Double>) = AttributeValues(values + changes)
}

class ItemCategory(val id: Int, val name: String)

class ItemGroup(val id: Int, val name: String, val category: ItemCategory)

/**
 * A node of the market tree; [parent] is null for the roots.
 */
class MarketGroup(val id: Int, val name: String, val parent: MarketGroup?) {
    override fun toString() = name
}

/**
 * How a mutated type came about: its base type, the mutaplasmid and the attribute values it set.
 */
class Mutation(
    val baseType: EveItemType,
    val mutaplasmid: Mutaplasmid,
    mutatedAttributeValues: Map<Attribute<*>, Double>,
) {
    private val values = mutatedAttributeValues.toMutableMap()

    val mutatedAttributeValues: Map<Attribute<*>, Double> get() = values

    /**
     * Sets the mutated value of [attribute] in [type], the type this mutation made.
     */
    fun setValue(type: EveItemType, attribute: Attribute<*>, value: Double) {
        values[attribute] = value
        type.attributeValues.set(attribute, value)
    }
}

/**
 * An item that changes some attributes of the module or drone types it applies to, each within a
 * range of multipliers of the base value.
 */
class Mutaplasmid(
    val id: Int,
    val name: String,
    val targetTypeIds: Set<Int>,
    val attributeRanges: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
) {
    /**
     * The range of values [attribute] of [baseType] may take under this mutaplasmid.
     */
    fun valueRange(baseType: EveItemType, attribute: Attribute<*>): ClosedFloatingPointRange<Double>? {
        val factors = attributeRanges[attribute] ?: return null
        val base = baseType.attributeValues.getDoubleValue(attribute)
        val (a, b) = base * factors.start to base * factors.endInclusive
        return minOf(a, b)..maxOf(a, b)
    }
}

/**
 * What every item type is made of, as read from the data; mutated types are copies of it.
 */
data class ItemTypeData(
    val itemId: Int,
    val name: String,
    val group: ItemGroup,
    val marketGroup: MarketGroup?,
    val volume: Double,
    val mass: Double,
    val capacity: Double,
    val radius: Double,
    val attributeValues: AttributeValues,
    val effects: List<Effect>,
    val variationParentTypeId: Int?,
    val metaGroupId: Int?,
    val mutation: Mutation? = null,
)

/**
 * Any item type.
 */
abstract class EveItemType(val data: ItemTypeData) {

    val itemId: Int get() = data.itemId
    val name: String get() = data.name
    val group: ItemGroup get() = data.group
    val marketGroup: MarketGroup? get() = data.marketGroup
    val volume: Double get() = data.volume
    val mass: Double get() = data.mass
    val capacity: Double get() = data.capacity
    val radius: Double get() = data.radius
    val attributeValues: AttributeValues get() = data.attributeValues
    val effects: List<Effect> get() = data.effects
    val mutation: Mutation? get() = data.mutation

    val groupId: Int get() = group.id

    val categoryId: Int get() = group.category.id

    /** The skills this type requires, with their levels; filled in once all types are read. */
    var requiredSkills: Map<SkillType, Int> = emptyMap()
        internal set

    /** The id of the first type of this type's variant family. */
    val variantParentId: Int get() = mutation?.baseType?.variantParentId ?: data.variationParentTypeId ?: itemId

    /**
     * Whether this type and [other] are of one variant family (the same basic item of different
     * meta levels), or are the same type.
     */
    fun isVariantOf(other: EveItemType) = variantParentId == other.variantParentId

    fun hasEffect(effectName: String) = effects.any { it.name == effectName }

    fun hasEffect(category: Effect.Category) = effects.any { it.category == category }

    /**
     * Whether any effect of this type modifies [attributeName] of some item.
     */
    fun modifiesAttribute(attributeName: String) =
        effects.any { effect -> effect.modifiers.any { it.modifiedAttribute.name == attributeName } }

    /** Types are the same when their ids are, unless one is mutated. */
    override fun equals(other: Any?) =
        other is EveItemType && other.itemId == itemId && other.mutation == null && mutation == null || other === this

    override fun hashCode() = itemId

    override fun toString() = name
}
