/*
 * Diffs a resource's remaining amount, reporting a crossing of the limit before any change in
 * amount.
 */
package ixlavik.ui.fitstats

import ixlavik.ui.widgets.DiffableValue
import ixlavik.ui.widgets.ValueChange
import ixlavik.ui.widgets.valueChange

internal class DiffableResource(
    private val remaining: Double,
    private val formatDiff: (Double) -> String,
) : DiffableValue {
    private val isExceeded: Boolean
        get() = remaining < 0

    override fun changeFrom(previous: DiffableValue): ValueChange? =
        if (previous !is DiffableResource) null
        else {
            when {
                // A negative remaining counts as exceeded. Going over the limit is reported as
                // "Over", and coming back within it as a bold "Fits".
                isExceeded && !previous.isExceeded ->
                    ValueChange("Over", isTitleBold = false, isPositive = false)
                !isExceeded && previous.isExceeded ->
                    ValueChange("Fits", isTitleBold = true, isPositive = true)
                // A change of the remaining amount is reported through formatDiff, whether or not
                // the total changed. For example, remaining 10 to 30 gives +20.
                remaining != previous.remaining -> valueChange(
                    remaining - previous.remaining,
                    increaseIsGood = true,
                    formatDiff = formatDiff,
                )
                else -> null
            }
        }
}
