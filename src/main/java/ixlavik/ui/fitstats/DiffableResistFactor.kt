/*
 * Reports how a changed resist factor alters damage taken, as a signed percentage, or gives a
 * neutral label with the new name when the defense itself differs.
 */
package ixlavik.ui.fitstats

import eve.data.fractionAsPercentageWithTenthsIfBelow
import ixlavik.ui.widgets.DiffableValue
import ixlavik.ui.widgets.ValueChange

internal class DiffableResistFactor(
    private val resistFactor: Double,
    private val defenseName: String,
) : DiffableValue {
    override fun changeFrom(previous: DiffableValue): ValueChange? {
        return if (previous !is DiffableResistFactor) {
            null
        } else if (defenseName != previous.defenseName) {
            ValueChange(
                title = defenseName,
                isTitleBold = null,
                isPositive = null,
            )
        } else {
            // The ratio of old to new, minus one. For example, a factor going from 2.0 to 4.0
            // gives 2.0/4.0 - 1 = -0.5, shown as "-50% damage" in bold as a positive change.
            val relativeDamageTaken = previous.resistFactor / resistFactor - 1
            // A zero current factor makes the ratio infinite or NaN, and an unchanged factor gives
            // 0.0; both report no change.
            if (relativeDamageTaken == 0.0 || !relativeDamageTaken.isFinite()) null
            else {
                ValueChange(
                    title = "${relativeDamageTaken.fractionAsPercentageWithTenthsIfBelow(showSignIfPositive = true)} damage",
                    isTitleBold = relativeDamageTaken < 0,
                    isPositive = relativeDamageTaken < 0,
                )
            }
        }
    }
}
