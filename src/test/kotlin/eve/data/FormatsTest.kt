/*
 * Tests the number formats: units, signs, precision and the branches that switch units.
 */
package eve.data

import kotlin.test.Test
import kotlin.test.assertEquals

class FormatsTest {

    @Test
    fun `values get their units, precision and sign`() {
        // 12345.6 rounds to a whole number and gets a thousands separator: 12,346.
        assertEquals("12,346 EHP", 12345.6.asHitPoints(ehp = true))
        assertEquals("+250", 250.0.asHitPoints(withUnits = false, withSign = true))
        // 12.46 rounds to one decimal, 12.5. The short form drops the space and shortens "sec" to
        // "s".
        assertEquals("12.5 HP/sec", 12.46.asHitpointsPerSecond())
        assertEquals("12.5HP/s", 12.46.asHitpointsPerSecond(shortForm = true))
        // Align times keep two decimals: 7.249 becomes 7.25.
        assertEquals("7.25s", 7.249.asAlignTime(shortForm = true, unit = "s"))
        assertEquals("-0.5 GJ/s", (-0.5).asCapacitorEnergyPerSecond(showDecimalIfUnderOne = true))
        assertEquals("×1.25", 1.25.asResistFactor())
        // A resonance of 0.445 is a resistance of 1 - 0.445 = 0.555, shown as 55.5% with one
        // decimal at most.
        assertEquals("55.5%", resonanceAsResistancePercentageWithPrecisionAtMost(0.445, 1))
    }

    @Test
    fun `distances switch to kilometres at 10 km`() {
        // 9,999 m is the last value still shown in metres; 25,500 m is shown as 25.5 km.
        assertEquals("9,999 m", 9999.0.asDistance())
        assertEquals("25.5 km", 25500.0.asDistance())
        assertEquals("4,000 m + 2,000 m", asRange(4000.0, 2000.0))
        // A null second range drops the "+" part.
        assertEquals("4,000 m", asRange(4000.0, null))
    }

    @Test
    fun `percentages, significant digits and times`() {
        assertEquals("+25%", 0.25.fractionAsPercentage(0, showSignIfPositive = true))
        // -0.045 is small enough to be shown with tenths. -0.45 is above the threshold, so it is
        // shown in whole percent.
        assertEquals("-4.5%", (-0.045).fractionAsPercentageWithTenthsIfBelow())
        assertEquals("-45%", (-0.45).fractionAsPercentageWithTenthsIfBelow())
        // Significant digits limit only the digits after the point. 0.0012345 keeps two of them,
        // while 12345.6 keeps its whole part and rounds to 12346.
        assertEquals("0.0012", 0.0012345.toDecimalWithSignificantDigitsAtMost(2))
        assertEquals("12346", 12345.6.toDecimalWithSignificantDigitsAtMost(2))
        // 1.5 allowed four significant digits gets no trailing zeros.
        assertEquals("1.5", 1.5.toDecimalWithSignificantDigitsAtMost(4))
        // 3,725,000 ms is 1 h 2 min 5 s. Minutes and seconds are padded to two digits after the
        // first unit.
        assertEquals("1h 02m 05s", 3725_000.0.millisAsTime())
        // 270,500 ms is 4 min 30.5 s, and showTenth keeps the half second.
        assertEquals("4m 30.5s", 270_500.0.millisAsTime(showTenth = true))
        assertEquals("12s", 12_000.0.millisAsTime())
    }
}
