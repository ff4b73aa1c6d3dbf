/*
 * Tests EFT text: a fit's text is read back into the same fit, and text that is no fit gives none.
 */
package ixlavik.formats

import eve.data.TestEveData
import ixlavik.fitting.items.Module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * The round trip compares strings, so the text below must be in the exact form eftText writes,
 * with its blank lines and trailing newline.
 */
class EftTest {

    private val eveData = TestEveData

    @Test
    fun `a fit's EFT text is read back into the same fit`() {
        val text = """
            [Tengu, Missile boat]
            Ballistic Control System I
            [Empty Low slot]
            Damage Control I /OFFLINE

            10MN Afterburner I
            Medium Shield Extender II

            Heavy Missile Launcher II, Scourge Heavy Missile
            Heavy Missile Launcher I

            Medium Core Defense Field Extender I

            Tengu Core - Electronic Efficiency Gate
            Tengu Defensive - Supplemental Screening
            Tengu Offensive - Accelerated Ejection Bay
            Tengu Propulsion - Fuel Catalyst

            Hobgoblin I x5
            Acolyte I x2

            Low-grade Crystal Alpha

            Standard Blue Pill Booster

            Scourge Heavy Missile x1000
            Warrior I x3

        """.trimIndent()
        val fit = fitFromEft(eveData, text)!!
        assertEquals("Missile boat", fit.name)
        // A module with no suffix takes its default state: ACTIVE for both launchers here.
        assertEquals(listOf(Module.State.ACTIVE, Module.State.ACTIVE), fit.highSlotRack.map { it!!.state })
        // The charge named after the comma is kept as its item id on the module.
        assertEquals(eveData.chargeType("Scourge Heavy Missile").itemId, fit.highSlotRack[0]!!.chargeId)
        // [Empty Low slot] keeps its place as null, and /OFFLINE sets that module's state.
        assertEquals(listOf(Module.State.ONLINE, null, Module.State.OFFLINE), fit.lowSlotRack.map { it?.state })
        // On a drone line xN is the group's size; on a cargo line it is the amount.
        assertEquals(listOf(5, 2), fit.droneGroups.map { it.size })
        assertEquals(listOf(1000, 3), fit.cargoItems.map { it.amount })
        // Writing the read fit gives back the very same text.
        assertEquals(text, eftText(eveData, fit))

        val reread = fitFromEft(eveData, eftText(eveData, fit))!!
        // Each read sets new times, so the times are copied over before the fits are compared.
        assertEquals(fit, reread.copy(creationTime = fit.creationTime, lastModifiedTime = fit.lastModifiedTime))
    }

    @Test
    fun `text that is no fit gives no fit`() {
        // Plain text gives no fit, and so does empty text.
        assertNull(fitFromEft(eveData, "Hello"))
        assertNull(fitFromEft(eveData, ""))
        // A bracket that names a module instead of a ship gives no fit either.
        assertNull(fitFromEft(eveData, "[Damage Control I, Not a ship]\nDamage Control I"))
    }
}
