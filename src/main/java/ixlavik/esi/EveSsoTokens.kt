/*
 * The tokens of a character's sign-in (SSO) that a character skill set keeps, to read the
 * character's skills from the game's API and to refresh the tokens when they expire.
 */
package ixlavik.esi

data class EveSsoTokens(
    val accessToken: String,
    val refreshToken: String,
    val characterId: Int,
    val characterName: String,
    /** When the tokens were last issued or refreshed, in UTC milliseconds. */
    val lastRefreshedUtcMillis: Long,
)
