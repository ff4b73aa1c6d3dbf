/*
 * Stand-in replacing the generated client of the game's API (ESI): the base the API classes share
 * and the address they call. Each API holds one ktor client built from the caller's engine and
 * configuration, and sends every request to the address in EsiServer.baseUrl, read at each call,
 * with the compatibility date and the optional headers its caller passes. Answers come back as
 * ktor responses whose body() the client's content negotiation decodes into the models.
 */
package eve.esi.apis

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import kotlinx.datetime.LocalDate

/**
 * The address of the game's API; the program sets it from its settings (a stand-in on this machine
 * in runs and tests).
 */
object EsiServer {
    @Volatile
    var baseUrl: String = "https://esi.evetech.net"
}

open class ApiClient(
    httpClientEngine: HttpClientEngine?,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
) {
    private val client: HttpClient = httpClientEngine?.let { engine -> HttpClient(engine) { httpClientConfig?.invoke(this) } }
        ?: HttpClient { httpClientConfig?.invoke(this) }

    /** The bearer token sent with each request, for the APIs that need a signed-in character. */
    protected open val bearerToken: String? get() = null

    /**
     * Sends a GET request to [path] under the API's address, with the ESI's request headers.
     */
    protected suspend fun get(
        path: String,
        compatibilityDate: LocalDate,
        acceptLanguage: String?,
        ifModifiedSince: String?,
        ifNoneMatch: String?,
        xTenant: String?,
    ): HttpResponse = client.get(EsiServer.baseUrl.trimEnd('/') + path) {
        header("X-Compatibility-Date", compatibilityDate.toString())
        header(HttpHeaders.AcceptLanguage, acceptLanguage)
        header(HttpHeaders.IfModifiedSince, ifModifiedSince)
        header(HttpHeaders.IfNoneMatch, ifNoneMatch)
        header("X-Tenant", xTenant)
        bearerToken?.let { bearerAuth(it) }
    }
}
