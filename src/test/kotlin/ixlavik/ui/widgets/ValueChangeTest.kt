/*
 * Tests the changes the value change indicator shows: the direction, whether it is good, and the
 * differences that show nothing.
 */
package ixlavik.ui.widgets

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ValueChangeTest {

    /**
     * An HP value where higher is better, shown with its sign, so going from 1000 to 800 reads
     * "-200 HP".
     */
    private fun hp(value: Double) = AbsoluteDiffableValue(value, goodValueIsHigh = true) { "%+.0f HP".format(it) }

    @Test
    fun `a difference shows its direction and whether it is good`() {
        val drop = hp(800.0).changeFrom(hp(1000.0))!!
        assertEquals("-200 HP", drop.title)
        // isTitleBold follows the direction of the change, false here for a drop; isPositive says
        // whether the change is good.
        assertEquals(false, drop.isTitleBold, "a decrease floats down")
        assertEquals(false, drop.isPositive, "less HP is bad")

        // A rise of 2.0 where an increase is bad: the title is bold because the value went up, yet
        // the change is not positive.
        val drainRise = valueChange(2.0, increaseIsGood = false) { "+$it" }!!
        assertEquals(true, drainRise.isTitleBold)
        assertEquals(false, drainRise.isPositive)
    }

    @Test
    fun `no difference, an undefined one or another kind of value shows nothing`() {
        assertNull(hp(1000.0).changeFrom(hp(1000.0)))
        assertNull(valueChange(Double.NaN, increaseIsGood = true) { "" })
        // A DiffableValue of another kind; comparing an HP value with it gives null.
        val other = object : DiffableValue {
            override fun changeFrom(previous: DiffableValue) = null
        }
        assertNull(hp(1000.0).changeFrom(other))
    }
}
