/*
 * What the program reads from the game's API besides characters: the market prices, loaded into
 * the app's item prices, and the game server's status; and the mutated item importer, which
 * reads a mutated module or drone by its type and item id.
 */
package ixlavik.esi

import eve.data.EveItemType
import ixlavik.EveItemPrices
import ixlavik.IxlavikContext
import ixlavik.utils.ValueOrError
import kotlinx.coroutines.CancellationException

private suspend fun <T> apiCall(what: String, call: suspend () -> T): ValueOrError<T, String> = try {
    ValueOrError.success(call())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    ValueOrError.failure("Couldn't read $what: ${e.message ?: e}")
}

/**
 * Loads the market prices into the app's item prices; returns how many types got a price.
 */
suspend fun loadItemPrices(): ValueOrError<Int, String> = apiCall("the market prices") {
    val prices = MarketApi.getAllItemPrices().mapNotNull { price ->
        (price.averagePrice ?: price.adjustedPrice)?.let { price.typeId to it }
    }.toMap()
    val current = IxlavikContext.eveItemPrices
    if (current == null)
        IxlavikContext.eveItemPrices = EveItemPrices.create(IxlavikContext.pricesFile, prices)
    else
        current.updateMarketPrices(prices)
    prices.size
}

/**
 * The game server's status, as a line for the user.
 */
suspend fun loadServerStatusText(): String =
    apiCall("the server status") { StatusApi.getTranquilityStatus() }.let { result ->
        val status = if (result.isSuccess) result.value() else null
        if (status == null) "Server unreachable" else "Server online: ${status.players} players"
    }

/**
 * The mutated module or drone with [itemId], of base type [typeId], as the game's API gives it.
 */
suspend fun importMutatedItem(typeId: Int, itemId: Long): ValueOrError<EveItemType, String> =
    apiCall("the mutated item") {
        with(IxlavikContext.eveData) { DogmaApi.getMutatedType(typeId, itemId) }
            ?: error("type $typeId is not a module or drone a known mutaplasmid mutates")
    }
