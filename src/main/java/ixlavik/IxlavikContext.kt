/*
 * The program's context, reached from anywhere: the settings (loaded first, at start), then, once
 * the game data is read, the fitting engine, the user's skill sets and fits from the fit
 * repository, the tournaments, the item searches and the prices. close() saves what is pending.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import ixlavik.fits.FitsContext
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import ixlavik.tournaments.Tournaments
import java.io.File

object IxlavikContext {

    lateinit var settings: IxlavikSettings
        private set

    lateinit var eveData: EveData
        private set

    lateinit var fittingEngine: FittingEngine
        private set

    lateinit var skillSets: SkillSetsContext
        private set

    lateinit var fits: FitsContext
        private set

    lateinit var tournaments: Tournaments
        private set

    lateinit var autoSuggest: AutoSuggest
        private set

    /** The item prices; null until they have been loaded. */
    var eveItemPrices: EveItemPrices? by mutableStateOf(null)

    /** The file the prices are kept in. */
    val pricesFile: File get() = File(IxlavikPaths.DATA_DIR, "prices.json")

    val isSettingsLoaded: Boolean get() = ::settings.isInitialized

    /**
     * Reads the settings from the user's settings file, and puts their server addresses in force.
     */
    fun loadSettings() {
        settings = IxlavikSettings.load(IxlavikPaths.SETTINGS_FILE)
        ServerAddresses.current = settings.servers
    }

    /**
     * Makes the rest of the context for [eveData], reading the user's fits and skill sets from
     * [fitsFile].
     */
    fun initialize(eveData: EveData, fitsFile: File = IxlavikPaths.FITS_FILE) {
        if (!::settings.isInitialized) loadSettings()
        this.eveData = eveData
        fittingEngine = FittingEngine(eveData)
        val repository = FittingRepository(fitsFile)
        skillSets = SkillSetsContext(fittingEngine, repository)
        fits = FitsContext(eveData, fittingEngine, repository, skillSets)
        tournaments = Tournaments(settings)
        autoSuggest = AutoSuggest(eveData)
        eveItemPrices = EveItemPrices.load(pricesFile)
    }

    /**
     * Saves the settings; fits and skill sets are saved as they change.
     */
    fun close() {
        if (::settings.isInitialized) settings.save()
    }
}
