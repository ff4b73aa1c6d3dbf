/*
 * Wraps the ESI calls the app makes: server status, a mutated item's dynamic dogma data, a
 * character's skills and market prices. Every client is set up by configureHttpClient, which
 * applies the user agent, a ten-second request timeout and lenient JSON decoding. The status,
 * dogma and market APIs are shared values without credentials. A skills API is built per call
 * around the caller's access token. Every request sends the same compatibility date, and response
 * bodies are decoded straight into the generated ESI models.
 */
package ixlavik.esi

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.esi.apis.DogmaApi
import eve.esi.apis.MarketApi
import eve.esi.apis.SkillsApi
import eve.esi.apis.StatusApi
import eve.esi.models.CharactersSkills
import eve.esi.models.DogmaDynamicItemsTypeIdItemIdGet
import eve.esi.models.MarketsPricesGetInner
import eve.esi.models.Status

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

import ixlavik.APP_VERSION
import ixlavik.fits.mutatedWithDefaultName
import ixlavik.utils.httpClientEngineFactory

private val USER_AGENT = "Ixlavik $APP_VERSION"

val ESI_HTTP_CLIENT = HttpClient(httpClientEngineFactory) {
    // Passing false turns off expectSuccess, so this client returns non-2xx responses instead of
    // throwing; the API clients keep the default of true.
    configureHttpClient(false)
}

private val COMPATIBILITY_DATE = LocalDate.parse("2026-11-19")

val StatusApi = StatusApi(httpClientConfig = HttpClientConfig<*>::configureHttpClient)

val DogmaApi = DogmaApi(httpClientConfig = HttpClientConfig<*>::configureHttpClient)

val MarketApi = MarketApi(httpClientConfig = HttpClientConfig<*>::configureHttpClient)

/**
 * The engine is created on the first authorized call and then reused by every SkillsApi built
 * afterwards.
 */
private val AUTHORIZED_API_ENGINE: HttpClientEngine by lazy {
    httpClientEngineFactory.create()
}

private fun HttpClientConfig<*>.configureHttpClient(expectSuccess: Boolean = true) {
    this.expectSuccess = expectSuccess
    install(UserAgent) {
        agent = USER_AGENT
    }
    install(HttpTimeout) {
        requestTimeoutMillis = 10.seconds.inWholeMilliseconds
    }
    install(ContentNegotiation) {
        // Unknown keys are ignored so that extra response fields don't make decoding fail, and
        // absent fields fall back to their defaults.
        json(Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        })
    }
}

/**
 * A new SkillsApi is built per call because the access token is stored on the instance.
 */
private fun skillsApi(accessToken: String) =
    SkillsApi(
        httpClientEngine = AUTHORIZED_API_ENGINE,
        httpClientConfig = HttpClientConfig<*>::configureHttpClient
    ).apply {
        this.accessToken = accessToken
    }

suspend fun StatusApi.getTranquilityStatus(): Status? =
    getStatus(COMPATIBILITY_DATE, null, null, null, null).body()

context(eveData: EveData)
suspend fun DogmaApi.getMutatedType(typeId: Int, itemId: Long): EveItemType? {
    val response = getDogmaDynamicItemsTypeIdItemId(
        itemId = itemId,
        typeId = typeId,
        compatibilityDate = COMPATIBILITY_DATE,
        null,
        null,
        null,
        null,
    )
    val dynamicItemData: DogmaDynamicItemsTypeIdItemIdGet = response.body()
    // Stops here if the coroutine was cancelled while the response was read, before any lookups
    // run.
    currentCoroutineContext().ensureActive()
    val mutatorTypeId = dynamicItemData.mutatorTypeId.toInt()
    val mutaplasmid = eveData.mutaplasmidById[mutatorTypeId] ?: return null
    val sourceTypeId = dynamicItemData.sourceTypeId.toInt()
    // Returns null when the mutaplasmid is unknown, or when the source type is neither a module
    // nor a drone.
    val baseType = eveData.moduleTypeOrNull(sourceTypeId) ?: eveData.droneTypeOrNull(sourceTypeId) ?: return null
    // Keep only the attributes that the base type actually has
    val valueByAttribute = dynamicItemData.dogmaAttributes.mapNotNull {
        // An attribute id with no local attribute is dropped. For example, if the response lists
        // five attributes and the base type has three of them, the map holds those three.
        val attribute = eveData.attributes.getOrNull(it.attributeId.toInt()) ?: return@mapNotNull null
        if (!baseType.attributeValues.has(attribute)) return@mapNotNull null
        attribute to it.value
    }.toMap()
    return when (baseType) {
        is ModuleType -> baseType.mutatedWithDefaultName(mutaplasmid, valueByAttribute)
        is DroneType -> baseType.mutatedWithDefaultName(mutaplasmid, valueByAttribute)
    }
}

suspend fun getCharacterSkills(ssoTokens: EveSsoTokens): CharactersSkills? {
    // The token is used as given and is not refreshed here.
    return skillsApi(ssoTokens.accessToken).getCharactersCharacterIdSkills(
        characterId = ssoTokens.characterId,
        compatibilityDate = COMPATIBILITY_DATE,
        null,
        null,
        null,
        null
    ).body()
}

suspend fun MarketApi.getAllItemPrices(): List<MarketsPricesGetInner> =
    getMarketsPrices(COMPATIBILITY_DATE, null, null, null, null).body()
