/*
 * Stand-in replacing the generated client of the game's API (ESI): the call that reads a mutated
 * (dynamic) item's attributes.
 */
package eve.esi.apis

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.statement.HttpResponse
import kotlinx.datetime.LocalDate

class DogmaApi(
    httpClientEngine: HttpClientEngine? = null,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
) : ApiClient(httpClientEngine, httpClientConfig) {

    /**
     * GET /dogma/dynamic/items/{type_id}/{item_id}/: the base type, mutaplasmid and attribute values
     * of one mutated item ([eve.esi.models.DogmaDynamicItemsTypeIdItemIdGet]).
     */
    suspend fun getDogmaDynamicItemsTypeIdItemId(
        itemId: Long,
        typeId: Int,
        compatibilityDate: LocalDate,
        acceptLanguage: String? = null,
        ifModifiedSince: String? = null,
        ifNoneMatch: String? = null,
        xTenant: String? = null,
    ): HttpResponse =
        get("/dogma/dynamic/items/$typeId/$itemId/", compatibilityDate, acceptLanguage, ifModifiedSince, ifNoneMatch, xTenant)
}
