/*
 * Tests reading the game data file: the types the program names, sorted into their kinds, with
 * their attribute values, effects, required skills and charges.
 */
package eve.data

import eve.data.typeid.isNaniteRepairPaste
import eve.data.typeid.isPropulsionModule
import eve.data.typeid.isShieldHardener
import eve.data.typeid.isEmShieldReinforcer
import eve.data.typeid.isThermalShieldReinforcer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.assertNull

class EveDataTest {

    /**
     * Loaded lazily on first use and shared by every test class that reads it.
     */
    private val eveData = TestEveData

    @Test
    fun `the warm-up types are read with their values and effects`() {
        val caracal = eveData.shipType("Caracal")
        // Inside this block the attribute names, such as hiSlots, come from eveData.attributes and
        // are used as keys of attributeValues.
        with(eveData.attributes) {
            assertEquals(5, caracal.attributeValues[hiSlots])
            assertEquals(430.0, caracal.attributeValues[cpuOutput])
            assertEquals(1700.0, caracal.attributeValues[shieldCapacity])
        }
        // The names are compared as a set, so the order of the skills and their levels don't
        // matter.
        assertEquals(setOf("Caldari Cruiser"), caracal.requiredSkills.keys.map { it.name }.toSet())

        val damageControl = eveData.moduleType("Damage Control I")
        assertEquals(ModuleSlotType.LOW, damageControl.slotType)
        assertEquals(1, damageControl.maxGroupFitted)
        // single fails the test unless exactly one effect has this name.
        val effect = damageControl.effects.single { it.name == "damageControl" }
        assertEquals(Effect.Category.ONLINE, effect.category)
        assertEquals(12, effect.modifiers.size)
        // All twelve modifiers of the effect must use pre-multiplication.
        assertTrue(effect.modifiers.all { it.operation == AttributeModifier.Operation.PRE_MULTIPLY })

        val neut = eveData.moduleType("Small Energy Neutralizer I")
        assertEquals(ModuleSlotType.HIGH, neut.slotType)
        assertTrue(neut.isActivable && neut.isOverloadable)
        val capBooster = eveData.moduleType("Small Capacitor Booster I")
        // This checks compatibility both ways: a matching charge is accepted and a missile is
        // refused.
        assertTrue(capBooster.canLoadCharge(eveData.chargeType("Cap Booster 100")))
        assertFalse(capBooster.canLoadCharge(eveData.chargeType("Scourge Light Missile")))
    }

    @Test
    fun `types are sorted into their kinds`() {
        val tengu = eveData.shipType("Tengu")
        assertEquals(4, tengu.subsystemTypes.size)
        // The Jackdaw has three tactical modes, while a ship without them, the Caracal, gets an
        // empty list rather than null.
        assertEquals(3, eveData.shipType("Jackdaw").tacticalModes.size)
        assertTrue(eveData.shipType("Caracal").tacticalModes.isEmpty())
        assertTrue(eveData.boosterType("Standard Blue Pill Booster").sideEffects.size >= 3)
        assertEquals(0, eveData.implantType("Low-grade Crystal Alpha").slotIndex)
        assertEquals(6, eveData.implantSets.single().implantTypes.size)
        assertTrue(eveData.moduleType("Light Missile Launcher II").isVariantOf(eveData.moduleType("Light Missile Launcher I")))
        // Looking up a charge's id among the modules gives null, so a type is found only under its
        // own kind.
        assertNull(eveData.moduleTypeOrNull(eveData.chargeType("EMP S").itemId))
    }

    @Test
    fun `predicates are decided by group and by the attributes rigs change`() {
        // The predicates are called on eveData as their receiver.
        with(eveData) {
            assertTrue(isPropulsionModule(moduleType("1MN Afterburner I")))
            assertTrue(isShieldHardener(moduleType("EM Shield Hardener I")))
            // The same EM reinforcer passes the EM predicate and fails the thermal one, so the
            // predicates tell damage types apart.
            assertTrue(isEmShieldReinforcer(moduleType("Small EM Shield Reinforcer I")))
            assertFalse(isThermalShieldReinforcer(moduleType("Small EM Shield Reinforcer I")))
            assertTrue(chargeType("Nanite Repair Paste").isNaniteRepairPaste())
        }
    }
}

/** The game data, read once for all tests. */
val TestEveData: EveData by lazy { EveData.loadStandard() }
