/*
 * Stand-in replacing the generated client of the game's API (ESI): the market prices call.
 */
package eve.esi.apis

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.statement.HttpResponse
import kotlinx.datetime.LocalDate

class MarketApi(
    httpClientEngine: HttpClientEngine? = null,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
) : ApiClient(httpClientEngine, httpClientConfig) {

    /** GET /markets/prices/: the average and adjusted price of every item type on the market. */
    suspend fun getMarketsPrices(
        compatibilityDate: LocalDate,
        acceptLanguage: String? = null,
        ifModifiedSince: String? = null,
        ifNoneMatch: String? = null,
        xTenant: String? = null,
    ): HttpResponse = get("/markets/prices/", compatibilityDate, acceptLanguage, ifModifiedSince, ifNoneMatch, xTenant)
}
