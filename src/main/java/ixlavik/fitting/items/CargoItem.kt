/*
 * An amount of one item type in a fit's cargohold.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import eve.data.EveItemType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem

class CargoItem internal constructor(override val fit: Fit, type: EveItemType, amount: Int) : EveItem<EveItemType>(type), FitItem {

    var amount: Int by mutableIntStateOf(amount)
        internal set

    /** The volume the whole amount takes. */
    val volume: Double get() = type.volume * amount

    /** Why the item is a problem, or null: the cargohold overflows by the time this item is in it. */
    val illegalFittingReason: String?
        get() {
            val contents = fit.cargohold.contents
            val volumeUpToThis = contents.take(contents.indexOf(this) + 1).sumOf { it.volume }
            return if (volumeUpToThis > fit.cargohold.capacity.total) "Cargohold capacity exceeded" else null
        }
}
