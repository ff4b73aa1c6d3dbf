/*
 * Stand-in replacing the generated client of the game's API (ESI): the server status answer.
 */
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Status(
    val players: Int,
    @SerialName("server_version") val serverVersion: String,
    /** When the server started, as an ISO-8601 date-time. */
    @SerialName("start_time") val startTime: String,
)
