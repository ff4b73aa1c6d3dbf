/*
 * The HTTP engine every client of the program is built on: ktor's coroutine-based CIO engine,
 * which runs on the JVM with no native parts.
 */
package ixlavik.utils

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig

val httpClientEngineFactory: HttpClientEngineFactory<CIOEngineConfig> = CIO
