/*
 * The addresses of the servers the program calls (the game's API, its sign-in and the release
 * feed) in force for this run. The program sets them from its settings at start and whenever
 * they change; the calls read them at each request.
 */
package ixlavik

import eve.esi.apis.EsiServer

object ServerAddresses {

    /** The addresses in force; setting them also points the game's API clients at the new address. */
    @Volatile
    var current: ServerSettings = ServerSettings()
        set(value) {
            field = value
            EsiServer.baseUrl = value.esiBaseUrl
        }
}
