/*
 * The release check: reads the release feed, which gives the latest version code of each release
 * channel, from the feed address in ServerAddresses.
 */
package ixlavik

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import ixlavik.esi.ESI_HTTP_CLIENT
import ixlavik.utils.ValueOrError
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

/**
 * The latest version code of each release channel, as the release feed gives them, or why they
 * could not be read.
 */
suspend fun loadLatestIxlavikReleases(): ValueOrError<Map<String, Int>, String> {
    val url = ServerAddresses.current.releasesUrl
    return try {
        val response = ESI_HTTP_CLIENT.get(url)
        if (response.status.isSuccess())
            ValueOrError.success(Json.decodeFromString<Map<String, Int>>(response.bodyAsText()))
        else
            ValueOrError.failure("The release feed at $url answered ${response.status}")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ValueOrError.failure("The release feed at $url could not be read: $e")
    }
}
