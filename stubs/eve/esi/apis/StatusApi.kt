/*
 * Stand-in replacing the generated client of the game's API (ESI): the server status call.
 */
package eve.esi.apis

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.statement.HttpResponse
import kotlinx.datetime.LocalDate

class StatusApi(
    httpClientEngine: HttpClientEngine? = null,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
) : ApiClient(httpClientEngine, httpClientConfig) {

    /** GET /status/: the server's player count, version and start time ([eve.esi.models.Status]). */
    suspend fun getStatus(
        compatibilityDate: LocalDate,
        acceptLanguage: String? = null,
        ifModifiedSince: String? = null,
        ifNoneMatch: String? = null,
        xTenant: String? = null,
    ): HttpResponse = get("/status/", compatibilityDate, acceptLanguage, ifModifiedSince, ifNoneMatch, xTenant)
}
