/*
 * The user's settings, kept as one JSON file through kotlinx.serialization: the main and
 * secondary windows' bounds and open states, the active tournament, the price display settings,
 * the graphs' values, the release versions known, and the addresses of the servers the program
 * calls. Each setting the UI edits is a Compose state whose every change saves the file. A
 * missing or unreadable file gives the defaults.
 */
package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The bounds and placement of a window, and whether it is open (for secondary windows).
 */
@Serializable
data class WindowSettings(
    val x: Float? = null,
    val y: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val isMaximized: Boolean = false,
    val isOpen: Boolean = false,
)

/**
 * The addresses of the servers the program calls; by default the stand-ins of stubs/ on this
 * machine's port 8088.
 */
@Serializable
data class ServerSettings(
    val esiBaseUrl: String = "http://localhost:8088",
    val ssoBaseUrl: String = "http://localhost:8088",
    val ssoClientId: String = "ixlavik",
    val releasesUrl: String = "http://localhost:8088/releases.json",
)

@Serializable
internal data class StoredSettings(
    val mainWindow: WindowSettings = WindowSettings(),
    val windows: Map<String, WindowSettings> = emptyMap(),
    val activeTournamentId: String? = null,
    val prices: StoredEveItemPricesSettings = StoredEveItemPricesSettings(),
    val genericEffectStrength: Double = 50.0,
    val genericEffectOptimalRange: Double = 10.0,
    val genericEffectFalloffRange: Double = 5.0,
    val virtualFitScanResolution: Double = 500.0,
    val releaseVersionCodes: Map<String, Int> = emptyMap(),
    val servers: ServerSettings = ServerSettings(),
)

class IxlavikSettings internal constructor(private val file: File?, stored: StoredSettings) {

    /**
     * A setting whose every change saves the settings file.
     */
    private inner class SettingState<T>(initial: T) : MutableState<T> {
        private val state = mutableStateOf(initial)
        override var value: T
            get() = state.value
            set(value) {
                if (state.value != value) {
                    state.value = value
                    save()
                }
            }
        override fun component1() = value
        override fun component2(): (T) -> Unit = { value = it }
    }

    val mainWindow: MutableState<WindowSettings> = SettingState(stored.mainWindow)

    private val windowStates = mutableMapOf<String, MutableState<WindowSettings>>().apply {
        stored.windows.forEach { (name, settings) -> put(name, SettingState(settings)) }
    }

    /** The settings of the secondary window named [name]. */
    fun window(name: String): MutableState<WindowSettings> = windowStates.getOrPut(name) { SettingState(WindowSettings()) }

    var activeTournamentId: String? by SettingState(stored.activeTournamentId)

    val prices = Prices(stored.prices)

    inner class Prices(stored: StoredEveItemPricesSettings) {
        val showInFitEditorState: MutableState<Boolean> = SettingState(stored.showInFitEditor)
        val showInCompositionEditorState: MutableState<Boolean> = SettingState(stored.showInCompositionEditor)
        val colorizeState: MutableState<Boolean> = SettingState(stored.colorize)

        val showInFitEditor by showInFitEditorState
        val showInCompositionEditor by showInCompositionEditorState
        val colorize by colorizeState
    }

    val graphs = Graphs(stored)

    inner class Graphs internal constructor(stored: StoredSettings) {
        val genericEffect = GenericEffect(stored)
        val virtualFitScanResolution: MutableState<Double> = SettingState(stored.virtualFitScanResolution)
    }

    /** The values of the generic effect graph. */
    inner class GenericEffect internal constructor(stored: StoredSettings) {
        val effectStrength: MutableState<Double> = SettingState(stored.genericEffectStrength)
        val optimalRange: MutableState<Double> = SettingState(stored.genericEffectOptimalRange)
        val falloffRange: MutableState<Double> = SettingState(stored.genericEffectFalloffRange)
    }

    val ixlavikReleases = Releases(stored.releaseVersionCodes)

    /** The latest version code of each release channel, as last fetched. */
    inner class Releases(versionCodes: Map<String, Int>) {
        var versionCodes: Map<String, Int> by SettingState(versionCodes)
            private set

        fun updateReleaseVersionCodes(releases: Map<String, Int>) {
            versionCodes = releases
        }
    }

    var servers: ServerSettings by SettingState(stored.servers)

    /**
     * Writes the settings to their file.
     */
    fun save() {
        if (file == null) return
        val stored = StoredSettings(
            mainWindow = mainWindow.value,
            windows = windowStates.mapValues { it.value.value },
            activeTournamentId = activeTournamentId,
            prices = StoredEveItemPricesSettings(prices.showInFitEditor, prices.showInCompositionEditor, prices.colorize),
            genericEffectStrength = graphs.genericEffect.effectStrength.value,
            genericEffectOptimalRange = graphs.genericEffect.optimalRange.value,
            genericEffectFalloffRange = graphs.genericEffect.falloffRange.value,
            virtualFitScanResolution = graphs.virtualFitScanResolution.value,
            releaseVersionCodes = ixlavikReleases.versionCodes,
            servers = servers,
        )
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(StoredSettings.serializer(), stored))
    }

    companion object {

        private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

        /**
         * Reads the settings from [file]; a missing or unreadable file gives the defaults.
         */
        fun load(file: File?): IxlavikSettings {
            val stored = runCatching { json.decodeFromString(StoredSettings.serializer(), file!!.readText()) }
                .onFailure { if (file?.exists() == true) System.err.println("Unreadable settings file $file: $it") }
                .getOrDefault(StoredSettings())
            return IxlavikSettings(file, stored)
        }
    }
}
