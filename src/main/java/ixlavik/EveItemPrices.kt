/*
 * Item prices: the market prices last loaded, and the user's overrides, which take their place.
 * Both are kept in one JSON file, so prices are known before the market is asked again. Also the
 * item types that have prices (those on the market), by id and by name.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.EveItemType
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
private data class StoredPrices(val market: Map<Int, Double> = emptyMap(), val overrides: Map<Int, Double> = emptyMap())

class EveItemPrices private constructor(private val file: File?, stored: StoredPrices) {

    /** The market prices by item id. */
    var marketPrices: Map<Int, Double> by mutableStateOf(stored.market)
        private set

    /** The user's prices by item id. */
    var overrides: Map<Int, Double> by mutableStateOf(stored.overrides)
        private set

    /** The price of one [itemType]: its override, else its market price, or null when unknown. */
    operator fun get(itemType: EveItemType): Double? =
        overrides[itemType.itemId] ?: marketPrices[(itemType.mutation?.baseType ?: itemType).itemId]

    fun isOverriden(itemType: EveItemType) = itemType.itemId in overrides

    fun setOverride(itemType: EveItemType, price: Double) {
        overrides = overrides + (itemType.itemId to price)
        save()
    }

    fun removeOverride(itemType: EveItemType) {
        overrides = overrides - itemType.itemId
        save()
    }

    /** Replaces the market prices with newly loaded ones. */
    fun updateMarketPrices(prices: Map<Int, Double>) {
        marketPrices = prices
        save()
    }

    private fun save() {
        file ?: return
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(StoredPrices.serializer(), StoredPrices(marketPrices, overrides)))
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Reads the prices kept in [file]; null when there are none yet, so the prices are still to
         * be loaded.
         */
        fun load(file: File?): EveItemPrices? = runCatching {
            EveItemPrices(file, json.decodeFromString(StoredPrices.serializer(), file!!.readText()))
        }.getOrNull()

        /** Prices that start from [marketPrices], kept in [file]. */
        fun create(file: File?, marketPrices: Map<Int, Double>) =
            EveItemPrices(file, StoredPrices(market = marketPrices)).also { it.save() }
    }
}

/** The types that can have a price: those sold on the market. */
val EveData.pricedItemTypes: List<EveItemType> get() = allTypes.filter { it.marketGroup != null }

val EveData.pricedItemTypeByName: Map<String, EveItemType> get() = pricedItemTypes.associateBy { it.name }

fun EveData.pricedItemType(itemId: Int): EveItemType = typeOrNull(itemId) ?: error("No item type with id $itemId")
