/*
 * Stand-in replacing the generated client of the game's API (ESI): one item type's market prices.
 */
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarketsPricesGetInner(
    @SerialName("type_id") val typeId: Int,
    @SerialName("average_price") val averagePrice: Double? = null,
    @SerialName("adjusted_price") val adjustedPrice: Double? = null,
)
