/*
 * Stand-in replacing the generated client of the game's API (ESI): the call that reads a signed-in
 * character's skills, authorized by the character's access token.
 */
package eve.esi.apis

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.statement.HttpResponse
import kotlinx.datetime.LocalDate

class SkillsApi(
    httpClientEngine: HttpClientEngine? = null,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
) : ApiClient(httpClientEngine, httpClientConfig) {

    /** The character's SSO access token, sent as a Bearer authorization header. */
    var accessToken: String? = null

    override val bearerToken: String? get() = accessToken

    /**
     * GET /characters/{character_id}/skills/: the character's skills and their levels
     * ([eve.esi.models.CharactersSkills]).
     */
    suspend fun getCharactersCharacterIdSkills(
        characterId: Int,
        compatibilityDate: LocalDate,
        acceptLanguage: String? = null,
        ifModifiedSince: String? = null,
        ifNoneMatch: String? = null,
        xTenant: String? = null,
    ): HttpResponse =
        get("/characters/$characterId/skills/", compatibilityDate, acceptLanguage, ifModifiedSince, ifNoneMatch, xTenant)
}
