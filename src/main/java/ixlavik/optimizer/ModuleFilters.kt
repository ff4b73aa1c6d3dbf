/*
 * The module filters of the defensive optimization goals, told from the game data: a module type
 * can improve a layer's EHP when one of its effects raises the ship's hitpoints of that layer or
 * lowers one of its resonances (the share of damage it takes), and can improve its resistances
 * when it lowers one of its resonances.
 */
package ixlavik.optimizer

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.EveData
import eve.data.types.ModuleType

/**
 * Whether an effect of [moduleType] changes one of the ship's [attributes] upwards (when [raise])
 * or downwards; the direction is what its operation does to a value of 1, so drawbacks, such as a
 * rig's lower armor hitpoints, don't count.
 */
private fun changesShip(moduleType: ModuleType, attributes: List<Attribute<*>>, raise: Boolean) =
    moduleType.effects.any { effect ->
        effect.modifiers.any { modifier ->
            modifier.domain == AttributeModifier.Domain.SHIP && modifier.modifiedAttribute in attributes &&
                modifier.operation.apply(1.0, moduleType.attributeValues.getDoubleValue(modifier.modifyingAttribute))
                    .let { if (raise) it > 1.0 else it < 1.0 }
        }
    }

/** Whether [moduleType] lowers a shield resonance. */
context(eveData: EveData)
fun canImproveShieldResists(moduleType: ModuleType) = changesShip(moduleType, eveData.attributes.shieldResonance, raise = false)

/** Whether [moduleType] lowers an armor resonance. */
context(eveData: EveData)
fun canImproveArmorResists(moduleType: ModuleType) = changesShip(moduleType, eveData.attributes.armorResonance, raise = false)

/** Whether [moduleType] raises the shield's hitpoints or lowers a shield resonance. */
context(eveData: EveData)
fun canImproveShieldEhp(moduleType: ModuleType) =
    changesShip(moduleType, listOf(eveData.attributes.shieldCapacity), raise = true) || canImproveShieldResists(moduleType)

/** Whether [moduleType] raises the armor's hitpoints or lowers an armor resonance. */
context(eveData: EveData)
fun canImproveArmorEhp(moduleType: ModuleType) =
    changesShip(moduleType, listOf(eveData.attributes.armorHp), raise = true) || canImproveArmorResists(moduleType)

/** Whether [moduleType] can improve the EHP of any layer: shield, armor or structure. */
context(eveData: EveData)
fun canImproveEhp(moduleType: ModuleType) =
    canImproveShieldEhp(moduleType) || canImproveArmorEhp(moduleType) ||
        changesShip(moduleType, listOf(eveData.attributes.hp), raise = true) ||
        changesShip(moduleType, eveData.attributes.structureResonance, raise = false)
