/*
 * The state of the program's start, and the sequence that moves it along: the game data is read
 * on a background thread while the settings load; once it is in, the app's context (fits, skill
 * sets, prices) is made, and the status becomes WarmingUp, after which the main window warms the
 * UI up and sets Initialized. Any failure ends in Failed, with its message.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppState(status: Status) {

    var status: Status by mutableStateOf(status)

    sealed interface Status {
        data class Initializing(val message: String) : Status
        data object WarmingUp : Status
        data object Initialized : Status
        data class Failed(val message: String) : Status
    }
}

/**
 * Reads the game data.
 */
fun loadEveDataInBackground(): EveData {
    val (eveData, duration) = measureTimedValue { EveData.loadStandard() }
    println("Loading game data took $duration")
    return eveData
}

/**
 * Loads the rendering library's native code, so the first window doesn't wait for it.
 */
fun skikoLoadingInBackground() {
    org.jetbrains.skiko.Library.load()
}

/**
 * Waits for the game data, makes the app's context and moves [appState] to WarmingUp, or to
 * Failed when anything goes wrong.
 */
suspend fun startupSequence(appState: AppState, eveDataDeferred: Deferred<EveData>) {
    try {
        appState.status = AppState.Status.Initializing("Loading game data")
        val eveData = eveDataDeferred.await()
        appState.status = AppState.Status.Initializing("Loading fits")
        withContext(Dispatchers.IO) {
            IxlavikContext.initialize(eveData)
        }
        appState.status = AppState.Status.WarmingUp
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        e.printStackTrace()
        appState.status = AppState.Status.Failed("Failed to start: ${e.message ?: e.javaClass.simpleName}")
    }
}
