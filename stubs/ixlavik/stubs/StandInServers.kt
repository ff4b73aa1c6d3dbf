/*
 * Stand-in, for runs and tests on this machine, of the servers the program calls: the game's API
 * (server status, a mutated item's attributes, a character's skills, market prices), its sign-in
 * server (authorization codes, access and refresh tokens) and the program's release feed. All three
 * answer on one loopback port, on the real servers' paths, from their input, the game data file and
 * the stand-in's own data files in stubs/data (esi.json: characters and prices; releases.json).
 *
 * Start: mvn -q compile exec:java -Dmain.class=ixlavik.stubs.StandInServersKt -Dexec.args=8088
 * then point the settings' esiBaseUrl and ssoBaseUrl at http://localhost:8088 and releasesUrl at
 * http://localhost:8088/releases.json.
 */
package ixlavik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import eve.data.EveData
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
private class StandInCharacter(val id: Int, val name: String, val skills: Map<Int, Int>)

@Serializable
private class StandInData(val serverVersion: String, val characters: List<StandInCharacter>, val prices: JsonArray)

/** An authorization code waiting to be exchanged, with the PKCE challenge it was asked with. */
private class PendingCode(val characterId: Int, val codeChallenge: String?)

/** An issued access token: whose it is and when it stops being accepted. */
private class AccessGrant(val characterId: Int, val expiresAtMillis: Long)

private class Answer(val status: Int, val body: String, val contentType: String = "application/json", val location: String? = null)

/**
 * The stand-in servers, listening on [port] of the loopback address (0 picks a free port) until
 * closed, with their data files in [dataDir].
 */
class StandInServers(port: Int = 0, private val dataDir: File = File("stubs/data")) : AutoCloseable {

    private val data = Json.decodeFromString<StandInData>(File(dataDir, "esi.json").readText())
    private val charactersById = data.characters.associateBy { it.id }
    private val eveData by lazy { EveData.loadStandard() }
    private val startTime = Instant.now()

    private val pendingCodes = ConcurrentHashMap<String, PendingCode>()
    private val accessGrants = ConcurrentHashMap<String, AccessGrant>()
    private val refreshTokens = ConcurrentHashMap<String, Int>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            try {
                respond(exchange, answer(exchange))
            } finally {
                exchange.close()
            }
        }
        start()
    }

    /** The port the servers listen on. */
    val port: Int get() = server.address.port

    /** The address of the game's API and of the sign-in; the release feed is at /releases.json under it. */
    val baseUrl: String get() = "http://localhost:$port"

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = formFields(exchange.requestURI.rawQuery)
        val segments = path.split('/').drop(1)
        return when {
            path == "/releases.json" -> Answer(200, File(dataDir, "releases.json").readText())
            path == "/v2/oauth/authorize" -> authorize(query, exchange.requestURI.rawQuery.orEmpty())
            path == "/v2/oauth/token" && exchange.requestMethod == "POST" ->
                token(formFields(exchange.requestBody.readBytes().decodeToString()))
            // The game's API refuses calls without the date whose behaviour the caller expects.
            exchange.requestHeaders.getFirst("X-Compatibility-Date") == null -> error(400, "Missing X-Compatibility-Date header")
            path == "/status" -> status()
            path == "/markets/prices" -> Answer(200, data.prices.toString())
            path.matches(Regex("/dogma/dynamic/items/\\d+/\\d+")) -> mutatedItem(segments[3].toInt(), segments[4].toLong())
            path.matches(Regex("/characters/\\d+/skills")) ->
                skills(segments[1].toInt(), exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            else -> error(404, "Not found")
        }
    }

    /** The player count is the number of characters signed in with a live access token. */
    private fun status(): Answer {
        val now = System.currentTimeMillis()
        val players = accessGrants.values.filter { it.expiresAtMillis > now }.map { it.characterId }.distinct().size
        return json(buildJsonObject {
            put("players", players)
            put("server_version", data.serverVersion)
            put("start_time", startTime.toString())
        })
    }

    /**
     * A mutated item is taken to be of the base type [typeId]; [itemId] seeds the roll of its
     * mutaplasmid (among those for the type) and of each mutated attribute within its range.
     */
    private fun mutatedItem(typeId: Int, itemId: Long): Answer {
        val baseType = eveData.typeOrNull(typeId)
        val mutaplasmids = eveData.mutaplasmids.filter { typeId in it.targetTypeIds }
        if (baseType == null || mutaplasmids.isEmpty()) return error(404, "Item not found")
        val random = Random(itemId * 31 + typeId)
        val mutaplasmid = mutaplasmids[random.nextInt(mutaplasmids.size)]
        return json(buildJsonObject {
            put("source_type_id", typeId)
            put("mutator_type_id", mutaplasmid.id)
            put("dogma_attributes", buildJsonArray {
                for (attribute in mutaplasmid.attributeRanges.keys.filter { baseType.attributeValues.has(it) }) {
                    val range = mutaplasmid.valueRange(baseType, attribute) ?: continue
                    add(buildJsonObject {
                        put("attribute_id", attribute.id)
                        put("value", range.start + random.nextDouble() * (range.endInclusive - range.start))
                    })
                }
            })
        })
    }

    private fun skills(characterId: Int, accessToken: String?): Answer {
        val grant = accessGrants[accessToken]?.takeIf { it.expiresAtMillis > System.currentTimeMillis() }
            ?: return error(401, "Authentication failure")
        if (grant.characterId != characterId) return error(403, "Token not valid for this character")
        val character = charactersById[characterId] ?: return error(404, "Character not found")
        return json(buildJsonObject {
            put("skills", buildJsonArray {
                for ((skillId, level) in character.skills) add(buildJsonObject {
                    put("skill_id", skillId)
                    put("active_skill_level", level)
                    put("trained_skill_level", level)
                })
            })
        })
    }

    /**
     * Signs in the character given as character_id and redirects to redirect_uri with a code, as
     * the real sign-in does once the user has logged in; without character_id it shows a page that
     * lets the user pick one of the stand-in's characters.
     */
    private fun authorize(query: Map<String, String>, rawQuery: String): Answer {
        val redirectUri = query["redirect_uri"] ?: return error(400, "Missing redirect_uri")
        val characterId = query["character_id"]?.toIntOrNull()
            ?: return Answer(200, data.characters.joinToString("<br>", "<html><body>Sign in as:<br>", "</body></html>") {
                "<a href=\"/v2/oauth/authorize?$rawQuery&amp;character_id=${it.id}\">${it.name}</a>"
            }, "text/html")
        if (characterId !in charactersById) return error(404, "Character not found")
        val code = UUID.randomUUID().toString()
        pendingCodes[code] = PendingCode(characterId, query["code_challenge"])
        val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
        return Answer(302, "", location = redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=$code$state")
    }

    /**
     * Exchanges an authorization code (checking its PKCE verifier) or a refresh token for new
     * tokens; a refresh token is good for one use only.
     */
    private fun token(form: Map<String, String>): Answer {
        val characterId = when (form["grant_type"]) {
            "authorization_code" -> pendingCodes.remove(form["code"].orEmpty())
                ?.takeIf { it.codeChallenge == null || it.codeChallenge == form["code_verifier"]?.let(::pkceChallenge) }
                ?.characterId
            "refresh_token" -> refreshTokens.remove(form["refresh_token"].orEmpty())
            else -> return json(buildJsonObject { put("error", "unsupported_grant_type") }, 400)
        } ?: return json(buildJsonObject { put("error", "invalid_grant") }, 400)
        val expiresInSeconds = 1199
        val expiresAtMillis = System.currentTimeMillis() + expiresInSeconds * 1000L
        // Shaped like the real sign-in's JWT, whose claims tell the program whose tokens they are;
        // the signature is only a random part, as nothing checks it.
        val claims = buildJsonObject {
            put("sub", "CHARACTER:EVE:$characterId")
            put("name", charactersById.getValue(characterId).name)
            put("exp", expiresAtMillis / 1000)
        }
        val accessToken = listOf("""{"alg":"none"}""", claims.toString(), UUID.randomUUID().toString())
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val refreshToken = UUID.randomUUID().toString()
        accessGrants[accessToken] = AccessGrant(characterId, expiresAtMillis)
        refreshTokens[refreshToken] = characterId
        return json(buildJsonObject {
            put("access_token", accessToken)
            put("expires_in", expiresInSeconds)
            put("token_type", "Bearer")
            put("refresh_token", refreshToken)
        })
    }

    private fun pkceChallenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun formFields(encoded: String?): Map<String, String> =
        encoded.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun json(element: JsonElement, status: Int = 200) = Answer(status, element.toString())

    private fun error(status: Int, message: String) = json(buildJsonObject { put("error", message) }, status)

    private fun respond(exchange: HttpExchange, answer: Answer) {
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", answer.contentType)
        answer.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}

/**
 * Starts the stand-in servers on the port given as the first argument (8088 when none) and keeps
 * them running until the process is stopped.
 */
fun main(args: Array<String>) {
    val servers = StandInServers(args.firstOrNull()?.toInt() ?: 8088)
    println("Stand-in game API, sign-in and release feed at ${servers.baseUrl}")
    Thread.currentThread().join()
}
