/*
 * Computes the attribute values of every item of one fit, as the game does: each item's effects
 * that are in force (by the item's state) contribute modifiers to the attributes of the items
 * their domain and function select; each attribute starts from its type's value and has the
 * modifiers applied by operation, in the game's order, with the magnitudes read from the
 * (computed) attributes of their sources. Multiplying modifiers on attributes that don't stack
 * are penalized, strongest first. Effects of other fits reach the fit's ship through the target
 * domain. A few effects the data describes only by name (propulsion, webifiers, some skills'
 * bonuses, the reactive armor hardener, whose resistances adapt to the incoming damage) get their
 * modifiers here.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.DamageType
import eve.data.AttributeModifier.Domain
import eve.data.AttributeModifier.Function
import eve.data.AttributeModifier.Operation
import eve.data.Effect
import eve.data.uniformIfNullOrNone
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.EnableableItem
import ixlavik.fitting.items.Module
import kotlin.math.exp

/**
 * One modifier acting on one attribute of one item.
 */
internal class Modification(
    val target: EveItem<*>,
    val attribute: Attribute<*>,
    val operation: Operation,
    val source: EveItem<*>,
    val effect: Effect?,
    val contextEffect: Effect?,
    val magnitude: (Dogma) -> Double,
)

/** Categories whose items' modifiers are never penalized: ships, charges, skills, implants, subsystems. */
private val PenaltyExemptCategories = setOf(6, 8, 16, 20, 32)
private const val TACTICAL_MODE_GROUP_ID = 1306

/**
 * The computation of one fit's attribute values.
 */
internal class Dogma(private val fit: Fit) {

    private val attributes = fit.attributes
    private val modifications = mutableListOf<Modification>()
    private val byTarget = mutableMapOf<EveItem<*>, MutableMap<Attribute<*>, MutableList<Modification>>>()
    private val cache = mutableMapOf<Pair<EveItem<*>, Attribute<*>>, Double>()
    private val inProgress = mutableSetOf<Pair<EveItem<*>, Attribute<*>>>()

    private val modules = fit.modules.all
    private val charges = modules.mapNotNull { it.loadedCharge }
    private val drones = fit.drones.all
    private val subsystems: List<EveItem<*>> = fit.subsystems?.values?.filterNotNull() ?: emptyList()
    private val characterItems: List<EveItem<*>> = fit.implantList + fit.boosterList + fit.skills
    private val ownedItems: List<EveItem<*>> = modules + charges + drones
    private val shipLocatedItems: List<EveItem<*>> = modules + charges + subsystems

    /** Every item whose values this computation writes. */
    val items: List<EveItem<*>> = listOf(fit.character, fit.ship) + fit.skills + modules + charges + drones +
        fit.implantList + fit.boosterList + fit.environmentList + listOfNotNull(fit.tacticalModeItem) + subsystems

    init {
        for (item in items) {
            for (effect in item.type.effects) {
                if (isInForce(item, effect))
                    addEffect(item, effect, contextEffect = null)
            }
        }
        addProjectedEffects()
        for (modification in modifications) {
            byTarget.getOrPut(modification.target) { mutableMapOf() }
                .getOrPut(modification.attribute) { mutableListOf() }
                .add(modification)
        }
    }

    private fun isInForce(item: EveItem<*>, effect: Effect): Boolean {
        if (effect.name == "skillEffect") return false  // It would recompute the skill level from skill points
        if (item is EnableableItem<*> && !item.enabled) return false
        if (item is Booster && item.type.sideEffects.any { it.effect == effect } &&
            item.type.sideEffects.none { it.effect == effect && item.isSideEffectActive(it) }) return false
        val state = when (item) {
            is Module -> item.state
            is Charge -> item.module.state.takeIf { effect.category != Effect.Category.PASSIVE } ?: Module.State.ONLINE
            else -> Module.State.ONLINE
        }
        return when (effect.category) {
            Effect.Category.PASSIVE, Effect.Category.SYSTEM -> state.isAtLeast(Module.State.ONLINE)
            Effect.Category.ONLINE -> state.isAtLeast(Module.State.ONLINE)
            Effect.Category.ACTIVE -> state.isAtLeast(Module.State.ACTIVE)
            Effect.Category.OVERLOAD -> state == Module.State.OVERLOADED
            else -> false
        }
    }

    private fun add(target: EveItem<*>, attribute: Attribute<*>, operation: Operation, source: EveItem<*>, effect: Effect?,
                    contextEffect: Effect?, magnitude: (Dogma) -> Double) {
        modifications.add(Modification(target, attribute, operation, source, effect, contextEffect, magnitude))
    }

    private fun addEffect(item: EveItem<*>, effect: Effect, contextEffect: Effect?) {
        for (modifier in effect.modifiers) {
            val magnitude = { dogma: Dogma -> dogma.value(item, modifier.modifyingAttribute) }
            for (target in targetsOf(item, modifier.domain, modifier.function, modifier.groupId, modifier.skillTypeId))
                add(target, modifier.modifiedAttribute, modifier.operation, item, effect, contextEffect, magnitude)
        }
        val ship = fit.ship
        when (effect.name) {
            "moduleBonusAfterburner", "moduleBonusMicrowarpdrive" -> {
                add(ship, attributes.mass, Operation.ADD, item, effect, null) { it.value(item, attributes.massAddition) }
                add(ship, attributes.maxVelocity, Operation.ADD_PERCENT, item, effect, null) {
                    it.value(item, attributes.speedFactor) * it.value(item, attributes.speedBoostFactor) / it.value(ship, attributes.mass)
                }
                if (effect.name == "moduleBonusMicrowarpdrive")
                    add(ship, attributes.signatureRadius, Operation.ADD_PERCENT, item, effect, null) {
                        it.value(item, attributes.signatureRadiusBonus)
                    }
            }
            // Its resistances reach the ship, as a hardener's do, though the data gives it no modifiers
            "adaptiveArmorHardener" -> for (resonance in attributes.armorResonance)
                add(ship, resonance, Operation.POST_MULTIPLY, item, effect, null) { it.value(item, resonance) }
            // A skill's bonus to the missiles' damage of one type, the launchers' rate of fire or the drones' damage
            "missileEMDmgBonus", "missileExplosiveDmgBonus", "missileThermalDmgBonus", "missileKineticDmgBonus2", "selfRof", "droneDmgBonus" -> {
                val (modified, bonus) = when (effect.name) {
                    "selfRof" -> attributes.speed to attributes.rofBonus
                    "droneDmgBonus" -> attributes.damageMultiplier to attributes.damageMultiplierBonus
                    else -> attributes.damage[DamageType.entries.first { effect.name.removePrefix("missile").startsWith(it.name, ignoreCase = true) }.ordinal] to
                        attributes.damageMultiplierBonus
                }
                for (target in targetsOf(item, Domain.CHARACTER, Function.OWNER_REQUIRED_SKILL, null, item.type.itemId))
                    add(target, modified, Operation.ADD_PERCENT, item, effect, null) { it.value(item, bonus) }
            }
        }
    }

    private fun targetsOf(item: EveItem<*>, domain: Domain, function: Function, groupId: Int?, skillTypeId: Int?): List<EveItem<*>> {
        val located: List<EveItem<*>> = when (domain) {
            Domain.ITEM -> return if (function == Function.ITEM) listOf(item) else emptyList()
            Domain.OTHER -> return listOfNotNull<EveItem<*>>(
                when (item) {
                    is Module -> item.loadedCharge
                    is Charge -> item.module
                    else -> null
                }
            )
            Domain.SHIP -> if (function == Function.ITEM) return listOf(fit.ship) else shipLocatedItems
            Domain.CHARACTER -> when (function) {
                Function.ITEM -> return listOf(fit.character)
                Function.OWNER_REQUIRED_SKILL -> ownedItems
                else -> characterItems
            }
            Domain.TARGET, Domain.STRUCTURE -> return emptyList()
        }
        return when (function) {
            Function.LOCATION_GROUP -> located.filter { it.type.groupId == groupId }
            Function.LOCATION_REQUIRED_SKILL, Function.OWNER_REQUIRED_SKILL ->
                located.filter { target -> target.type.requiredSkills.keys.any { it.itemId == skillTypeId } }
            else -> located
        }
    }

    /**
     * The effects of other fits' active modules and drones on this fit's ship, with their
     * magnitudes as those fits last computed them.
     */
    private fun addProjectedEffects() {
        val sources = (fit.hostileEffects + fit.friendlyEffects + fit.commandEffects).filter { it.enabled }
            .flatMap { it.source.modules.all + it.source.drones.all } +
            fit.moduleEffects.filter { it.enabled }.map { it.module } +
            fit.droneEffects.filter { it.enabled }.map { it.droneGroup }
        for (source in sources.filter { it.isActive }) {
            for (effect in source.type.effects.filter { it.category == Effect.Category.TARGET }) {
                for (modifier in effect.modifiers.filter { it.domain == Domain.TARGET && it.function == Function.ITEM })
                    add(fit.ship, modifier.modifiedAttribute, modifier.operation, source, effect, effect) {
                        source.property(modifier.modifyingAttribute).doubleValue
                    }
                if (effect.name == "remoteWebifierFalloff")
                    add(fit.ship, attributes.maxVelocity, Operation.ADD_PERCENT, source, effect, effect) {
                        source.property(attributes.speedFactor).doubleValue
                    }
            }
        }
    }

    private val pinned = fit.engine.pinnedValues

    /**
     * The value of [attribute] of [item] with every modifier on it applied.
     */
    fun value(item: EveItem<*>, attribute: Attribute<*>): Double {
        val key = item to attribute
        cache[key]?.let { return it }
        if (!inProgress.add(key)) return item.baseValue(attribute)  // A modifier depending on itself
        val pin = pinned[key]
        val result = if (pin != null)
            pin.computation { property -> value(property.item, property.attribute) }
        else
            computeValue(item, attribute)
        inProgress.remove(key)
        cache[key] = result
        return result
    }

    private fun computeValue(item: EveItem<*>, attribute: Attribute<*>, excluded: EveItem<*>? = null): Double {
        var value = (item as? Module)?.let { adaptedResonance(it, attribute) } ?: item.baseValue(attribute)
        val mods = byTarget[item]?.get(attribute)?.filter { it.source !== excluded } ?: return value
        for ((operation, ofOperation) in mods.groupBy { it.operation }.toSortedMap()) {
            val penalized = ofOperation.filter { !attribute.isStackable && isPenalized(it) && operation.multiplierOf(1.0) != null }
            for (mod in ofOperation - penalized.toSet())
                value = operation.apply(value, mod.magnitude(this))
            val multipliers = penalized.mapNotNull { operation.multiplierOf(it.magnitude(this)) }
            for (group in listOf(multipliers.filter { it > 1 }.sortedDescending(), multipliers.filter { it < 1 }.sorted())) {
                group.forEachIndexed { index, multiplier ->
                    value *= 1 + (multiplier - 1) * exp(-(index / 2.67) * (index / 2.67))
                }
            }
        }
        return value
    }

    /**
     * The armor resonance of [module], a reactive hardener, after its adaptation cycles, or null for
     * other modules and attributes. Each cycle the (at most two) damage types the armor took most of
     * gain the resistance the other types give up, the shift amount each or what they have left.
     * What the armor takes is the fit's incoming damage through the ship's resistances without the
     * hardener and through the hardener's own. Fully adapted, it may alternate between states, so
     * it is the average over the last cycles of a long run.
     */
    private fun adaptedResonance(module: Module, attribute: Attribute<*>): Double? {
        val index = attributes.armorResonance.indexOf(attribute)
        val cycles = module.adaptationCycles
        if (index < 0 || cycles == null) return null
        val incoming = fit.incomingDamage.pattern.uniformIfNullOrNone().damageByTypeOrdinal
        val others = attributes.armorResonance.map { computeValue(fit.ship, it, excluded = module) }
        val shift = value(module, attributes.resistanceShiftAmount) / 100
        val resonances = DoubleArray(4) { module.baseValue(attributes.armorResonance[it]) }
        val states = List((cycles as? AdaptationCycles.Number)?.cycleCount ?: 60) {
            val taken = DoubleArray(4) { incoming[it] * others[it] * resonances[it] }
            val gaining = (0..3).sortedByDescending { taken[it] }.take(2).filter { taken[it] > 0 }
            if (gaining.isNotEmpty()) {
                val given = ((0..3) - gaining).sumOf { val step = minOf(shift, 1 - resonances[it]); resonances[it] += step; step }
                for (i in gaining) resonances[i] -= given / gaining.size
            }
            resonances[index]
        }
        return if (cycles == AdaptationCycles.Maximum) states.takeLast(12).average() else states.lastOrNull() ?: resonances[index]
    }

    private fun isPenalized(mod: Modification): Boolean {
        val source = mod.source
        return source.type.categoryId !in PenaltyExemptCategories && source.type.groupId != TACTICAL_MODE_GROUP_ID
    }

    /**
     * Writes every computed value into the properties of the fit's items, and their applied effects.
     */
    fun writeValues() {
        for ((target, byAttribute) in byTarget)
            for (attribute in byAttribute.keys) target.property(attribute)
        for (item in items) {
            item.valueComputer = { target, attribute -> value(target, attribute) }
            for (property in item.allProperties.toList()) {
                val newValue = value(item, property.attribute)
                if (property.doubleState != newValue) property.doubleState = newValue
            }
        }
        val applied = modifications.groupBy { it.source }
        for (item in items) {
            item.appliedEffects = applied[item].orEmpty().map {
                AppliedEffect(it.effect, it.target.property(it.attribute), it.operation, it.magnitude(this), it.contextEffect)
            }
        }
    }
}

/**
 * A value fixed by a computation instead of the item's effects.
 */
internal class PinnedValue(val computation: (dependencyEvaluator: (AttributeProperty<*>) -> Double) -> Double)
