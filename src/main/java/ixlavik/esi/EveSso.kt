/*
 * The game's sign-in (SSO, OAuth2 for programs without a secret): exchanging the authorization code
 * a sign-in in the browser brings back for a character's tokens, and refreshing those tokens. Token
 * requests go to the sign-in address in ServerAddresses; whose tokens they are is read from the
 * claims of the access token, a JWT.
 */
package ixlavik.esi

import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import ixlavik.ServerAddresses
import ixlavik.utils.ValueOrError
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The sign-in server's answer to a token request: the new tokens, or why there are none. */
class EveSsoResponse(val result: ValueOrError<EveSsoTokens, String>)

@Serializable
private class TokenAnswer(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
)

@Serializable
private class AccessTokenClaims(val sub: String, val name: String)

private val claimsJson = Json { ignoreUnknownKeys = true }

/**
 * Asks the sign-in for new tokens in place of [tokens]. On failure the caller keeps the old ones:
 * the sign-in may only have been out of reach.
 */
suspend fun refreshEveSsoTokens(tokens: EveSsoTokens): EveSsoResponse =
    requestEveSsoTokens("grant_type" to "refresh_token", "refresh_token" to tokens.refreshToken)

/**
 * Exchanges the authorization [code] of a sign-in for the signed-in character's tokens;
 * [codeVerifier] is the secret whose challenge the sign-in was started with.
 */
suspend fun exchangeEveSsoAuthorizationCode(code: String, codeVerifier: String): EveSsoResponse =
    requestEveSsoTokens("grant_type" to "authorization_code", "code" to code, "code_verifier" to codeVerifier)

private suspend fun requestEveSsoTokens(vararg fields: Pair<String, String>): EveSsoResponse {
    val servers = ServerAddresses.current
    val result = try {
        val response = ESI_HTTP_CLIENT.submitForm(
            url = servers.ssoBaseUrl.trimEnd('/') + "/v2/oauth/token",
            formParameters = parameters {
                fields.forEach { (name, value) -> append(name, value) }
                append("client_id", servers.ssoClientId)
            }
        )
        if (response.status.isSuccess()) {
            val answer: TokenAnswer = response.body()
            val claims = claimsJson.decodeFromString<AccessTokenClaims>(
                Base64.getUrlDecoder().decode(answer.accessToken.split('.')[1]).decodeToString()
            )
            // The subject reads "CHARACTER:EVE:<character id>".
            val characterId = claims.sub.substringAfterLast(':').toInt()
            ValueOrError.success(
                EveSsoTokens(answer.accessToken, answer.refreshToken, characterId, claims.name, System.currentTimeMillis())
            )
        } else {
            ValueOrError.failure("The sign-in server answered ${response.status}: ${response.bodyAsText()}")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ValueOrError.failure("The sign-in server could not be asked: $e")
    }
    return EveSsoResponse(result)
}
