/*
 * The items of a fit as the fitting engine sees them: an EveItem is an instance of an item type
 * whose attribute values (AttributeProperty) the engine computes from the type's values and the
 * effects on it; the effects an item applies to others are its AppliedEffects. Values live in
 * Compose snapshot state, so UI reading them recomposes when a modification recalculates them.
 * Also the character and ship of a fit, and skill sets.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.Effect
import eve.data.EveItemType
import eve.data.types.MiscItemType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType

/**
 * The computed value of one attribute of one item.
 */
class AttributeProperty<T : Any> internal constructor(
    val item: EveItem<*>,
    val attribute: Attribute<T>,
    initialValue: Double,
) {
    internal var doubleState by mutableDoubleStateOf(initialValue)

    /** The value with every effect on it applied. */
    val doubleValue: Double get() = doubleState

    val value: T get() = attribute.valueOf(doubleState)

    /** The value the item's type gives, before any effect. */
    val baseValue: Double get() = item.baseValue(attribute)

    override fun toString() = "${item.type.name}.${attribute.name} = $doubleState"
}

/**
 * A change an item makes to a property: of [targetProperty] by [operation] with [magnitude].
 * [contextEffect] is the effect through which it reached another fit (a projected effect), or
 * null when it acts within the item's own fit.
 */
class AppliedEffect(
    val effect: Effect?,
    val targetProperty: AttributeProperty<*>?,
    val operation: AttributeModifier.Operation,
    val magnitude: Double?,
    val contextEffect: Effect?,
)

/**
 * An item of a fit.
 */
interface FitItem {
    val fit: Fit
}

/**
 * A fit item that can be switched off without removing it.
 */
interface FitItemWithEnabledState : FitItem {
    val enabled: Boolean
}

/**
 * An instance of an item type whose attributes the engine computes.
 */
abstract class EveItem<T : EveItemType>(type: T) {

    /** The type; replaced only for types whose attribute values are edited (mutated types). */
    var type: T = type
        internal set

    val name: String get() = type.name

    private val properties = mutableMapOf<Attribute<*>, AttributeProperty<*>>()

    internal val allProperties: Collection<AttributeProperty<*>> get() = properties.values

    /** The effects this item applies to properties of items, as last computed. */
    var appliedEffects: List<AppliedEffect> by mutableStateOf(emptyList())
        internal set

    /** Computes the value of a property created after the last recalculation. */
    internal var valueComputer: ((EveItem<*>, Attribute<*>) -> Double)? = null

    /**
     * The property of [attribute], created on first use.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V : Any> property(attribute: Attribute<V>): AttributeProperty<V> =
        properties.getOrPut(attribute) {
            AttributeProperty(this, attribute, valueComputer?.invoke(this, attribute) ?: baseValue(attribute))
        } as AttributeProperty<V>

    /**
     * The property of [attribute] if the item's type has that attribute, else null.
     */
    fun <V : Any> propertyOrNull(attribute: Attribute<V>): AttributeProperty<V>? =
        if (type.attributeValues.has(attribute)) property(attribute) else null

    internal open fun baseValue(attribute: Attribute<*>): Double =
        type.attributeValues.getOrNull(attribute) ?: when (attribute.name) {
            "mass" -> type.mass
            "capacity" -> type.capacity
            "volume" -> type.volume
            "radius" -> type.radius
            else -> attribute.defaultValue
        }

    override fun toString() = type.name
}

/**
 * The skill levels a character has.
 */
class SkillSet internal constructor(levels: Map<SkillType, Int>) {

    var levels: Map<SkillType, Int> by mutableStateOf(levels)
        internal set

    fun levelOf(skillType: SkillType): Int = levels[skillType] ?: 0

    /** Whether every skill [type] requires is trained to the required level. */
    fun fulfillsAllRequirements(type: EveItemType): Boolean =
        type.requiredSkills.all { (skill, level) -> levelOf(skill) >= level && fulfillsAllRequirements(skill) }
}

/**
 * A skill of the fit's character, at the level the fit's skill set gives it.
 */
class Skill internal constructor(override val fit: Fit, type: SkillType) : EveItem<SkillType>(type), FitItem {
    override fun baseValue(attribute: Attribute<*>): Double =
        if (attribute.name == "skillLevel") fit.character.skillSet.levelOf(type).toDouble() else super.baseValue(attribute)
}

/**
 * The pilot of a fit.
 */
class Character internal constructor(override val fit: Fit, type: MiscItemType, skillSet: SkillSet) :
    EveItem<MiscItemType>(type), FitItem {

    var skillSet: SkillSet by mutableStateOf(skillSet)
        internal set

    val missileDamageMultiplier get() = property(fit.attributes.missileDamageMultiplier)
}

/**
 * The ship of a fit.
 */
class Ship internal constructor(override val fit: Fit, type: ShipType) : EveItem<ShipType>(type), FitItem {

    internal var securityStatus: Double? by mutableStateOf(null)

    override fun baseValue(attribute: Attribute<*>): Double =
        if (attribute == fit.attributes.securityStatus) securityStatus ?: 0.0 else super.baseValue(attribute)

    val signatureRadius get() = property(fit.attributes.signatureRadius)
    val turretHardpoints get() = property(fit.attributes.turretSlotsLeft)
    val launcherHardpoints get() = property(fit.attributes.launcherSlotsLeft)

    /** The pilot's security status, when one was set for the fit. */
    val pilotSecurityStatus: AttributeProperty<Double>?
        get() = if (securityStatus == null) null else property(fit.attributes.securityStatus)

    /**
     * Sets the pilot's security status, within [scope], so the fit is recalculated.
     */
    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double?) {
        scope.touch(fit)
        securityStatus = value
    }

    /**
     * Whether [moduleType] can be fitted to this ship at all: its rig size matches and the ship is
     * among those it is restricted to, if any.
     */
    fun canFit(moduleType: ModuleType): Boolean {
        val restricted = moduleType.canFitShipGroupIds.isNotEmpty() || moduleType.canFitShipTypeIds.isNotEmpty()
        if (restricted && type.groupId !in moduleType.canFitShipGroupIds && type.itemId !in moduleType.canFitShipTypeIds)
            return false
        val rigSize = moduleType.rigSize
        return rigSize == null || rigSize == type.attributeValues[fit.attributes.rigSize]
    }
}
