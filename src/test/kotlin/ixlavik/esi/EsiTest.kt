/*
 * Tests of the calls to the game's API, its sign-in and the release feed, against the stand-in
 * servers of stubs/ started on a free local port: a signed-in character's skills, a mutated item,
 * market prices, token refreshes and the release check, and their failures.
 */
package ixlavik.esi

import eve.data.TestEveData
import ixlavik.ServerAddresses
import ixlavik.ServerSettings
import ixlavik.loadLatestIxlavikReleases
import ixlavik.stubs.StandInServers
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Each test gets a new instance, so it also gets its own servers and a fresh init. The addresses
 * are held in the shared ServerAddresses.current, so after pointAtNothing they stay on the dead
 * port until the next instance's init points them back.
 */
class EsiTest {

    /**
     * Declared before the init block, so the server is already running and its base URL is known
     * when init points the addresses at it.
     */
    private val servers = StandInServers()

    init {
        pointAt(servers.baseUrl)
    }

    @AfterTest
    fun stop() = servers.close()

    /**
     * The API, the sign-in and the release feed all go to the one local server, with the feed at
     * /releases.json under it.
     */
    private fun pointAt(baseUrl: String) {
        ServerAddresses.current = ServerSettings(esiBaseUrl = baseUrl, ssoBaseUrl = baseUrl, releasesUrl = "$baseUrl/releases.json")
    }

    /** Points the addresses at a port where nothing listens. */
    private fun pointAtNothing() = pointAt("http://localhost:" + ServerSocket(0).use { it.localPort })

    /** Signs in [characterId] as the browser would, then exchanges the code for tokens. */
    private suspend fun signIn(characterId: Int): EveSsoTokens {
        // The character is chosen by a query parameter. The answer is a redirect whose Location
        // header carries the code, and HttpClient's default policy does not follow redirects, so
        // the header can be read here.
        val authorizeUrl = "${servers.baseUrl}/v2/oauth/authorize?response_type=code&client_id=ixlavik" +
            "&redirect_uri=http://localhost/callback&state=s1&character_id=$characterId"
        val redirect = HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(URI(authorizeUrl)).build(), HttpResponse.BodyHandlers.discarding())
            .headers().firstValue("Location").get()
        // Takes the code parameter's value up to the next parameter. For example,
        // ...?code=X&state=s1 gives X, and with no later & the rest of the string is the code.
        val code = redirect.substringAfter("code=").substringBefore('&')
        return exchangeEveSsoAuthorizationCode(code, "unused verifier").result.value()
    }

    @Test
    fun `a signed-in character's skills are read`() = runBlocking {
        val tokens = signIn(90000002)
        assertEquals(90000002, tokens.characterId)
        assertEquals("Brin Standin", tokens.characterName)
        // Maps each skill id to its active level so single skills can be looked up; the !! fails
        // the test if no skills come back.
        val skills = getCharacterSkills(tokens)!!.skills.associate { it.skillId to it.activeSkillLevel }
        assertEquals(16, skills.size)
        assertEquals(4, skills[3330])
    }

    @Test
    fun `a mutated item becomes a mutated type within its mutaplasmid's ranges`() = runBlocking {
        // Called with TestEveData as receiver. The item id is the second argument.
        val type = with(TestEveData) { DogmaApi.getMutatedType(2046, 1_000_123_456L) }!!
        val mutation = type.mutation!!
        assertEquals("Damage Control I", mutation.baseType.name)
        assertTrue(mutation.mutatedAttributeValues.isNotEmpty())
        // Every mutated value must lie within the mutaplasmid's range for that attribute of the
        // base type. It must also equal the value the mutated type itself reports.
        for ((attribute, value) in mutation.mutatedAttributeValues) {
            assertTrue(value in mutation.mutaplasmid.valueRange(mutation.baseType, attribute)!!)
            assertEquals(value, type.attributeValues.getDoubleValue(attribute))
        }
    }

    @Test
    fun `market prices are loaded`() = runBlocking {
        val prices = MarketApi.getAllItemPrices().associateBy { it.typeId }
        assertEquals(18750.0, prices.getValue(2046).averagePrice)
        assertEquals(612893.02, prices.getValue(2048).adjustedPrice)
    }

    @Test
    fun `a refresh gives new tokens once, and fails for a used token or an unreachable server`() = runBlocking {
        val tokens = signIn(90000001)
        // A refresh replaces the refresh token, so the old one is used up. That is why the second
        // refresh with the same tokens must fail, while the character stays the same.
        val refreshed = refreshEveSsoTokens(tokens).result.value()
        assertNotEquals(tokens.refreshToken, refreshed.refreshToken)
        assertEquals(tokens.characterId, refreshed.characterId)
        assertFalse(refreshEveSsoTokens(tokens).result.isSuccess)
        // The refreshed tokens are unused, so the failure that follows can come only from the
        // unreachable address.
        pointAtNothing()
        assertFalse(refreshEveSsoTokens(refreshed).result.isSuccess)
    }

    @Test
    fun `the release check reads the feed, and fails when nothing answers`() = runBlocking {
        assertEquals(mapOf("stable" to 1100000, "beta" to 1110001), loadLatestIxlavikReleases().value())
        // A refused connection comes back as a failed result, not an exception, since isSuccess is
        // read with no try around the call.
        pointAtNothing()
        assertFalse(loadLatestIxlavikReleases().isSuccess)
    }
}
