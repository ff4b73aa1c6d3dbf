/*
 * The user's fits: a handle for each fit the repository keeps, and the engine fit of a handle,
 * loaded into the fitting engine the first time it is asked for (with the fits whose effects
 * reach it). Fits are added, duplicated, renamed, tagged and removed here, and each change is
 * saved at once. Changes to engine fits are made through modifyAndSave, which writes every loaded
 * fit that changed back to the repository.
 */
package ixlavik.fits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import eve.data.types.ShipType
import ixlavik.SkillSetHandle
import ixlavik.SkillSetsContext
import ixlavik.engineSkillSet
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.utils.currentTimeMillis
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A fit of the user's; the same handle stands for the fit for as long as it exists.
 */
class FitHandle internal constructor(storedFit: StoredFit) {

    val fitId: Int = storedFit.id!!

    /** The fit as last saved. */
    var storedFit: StoredFit by mutableStateOf(storedFit)
        internal set

    val name: String get() = storedFit.name

    val shipTypeId: Int get() = storedFit.shipTypeId

    val tags: List<String> get() = storedFit.tags

    override fun toString() = "FitHandle($fitId, $name)"
}

class FitsContext(
    private val eveData: EveData,
    private val engine: FittingEngine,
    private val repository: FittingRepository,
    private val skillSets: SkillSetsContext,
) {

    /** The handles of all the fits, oldest first. */
    var handles: List<FitHandle> by mutableStateOf(repository.fits.map(::FitHandle))
        private set

    /** The fits loaded into the engine, by fit id. */
    private val engineFits = mutableMapOf<Int, Fit>()

    private val loadMutex = Mutex()

    fun handleById(fitId: Int): FitHandle? = handles.firstOrNull { it.fitId == fitId }

    /** The handle of an engine fit, if it is one of the user's fits. */
    fun handleOf(fit: Fit): FitHandle? = fitIdOf(fit)?.let(::handleById)

    private fun fitIdOf(fit: Fit): Int? = engineFits.entries.firstOrNull { it.value === fit }?.key

    /** Adds [storedFit] as a new fit, with an id of its own. */
    fun add(storedFit: StoredFit): FitHandle =
        FitHandle(repository.saveFit(storedFit.copy(id = null))).also { handles = handles + it }

    /** Adds a new fit of [shipType], with nothing fitted. */
    fun add(shipType: ShipType, name: String, skillSet: SkillSetHandle = skillSets.defaultHandle): FitHandle {
        val now = currentTimeMillis()
        return add(StoredFit(id = null, creationTime = now, lastModifiedTime = now, name = name, skillSetId = skillSet.id, shipTypeId = shipType.itemId))
    }

    /** Adds a copy of the fit of [handle] under [name]. */
    fun duplicate(handle: FitHandle, name: String = "${handle.name} (copy)"): FitHandle {
        val now = currentTimeMillis()
        return add(handle.storedFit.copy(name = name, creationTime = now, lastModifiedTime = now))
    }

    fun rename(handle: FitHandle, name: String) = save(handle, handle.storedFit.copy(name = name, times = StoredFit.FitTimes.Modified))

    fun setTags(handle: FitHandle, tags: List<String>) = save(handle, handle.storedFit.copy(tags = tags, times = StoredFit.FitTimes.Modified))

    /** Removes the fit of [handle]; the other fits lose its effects on them. */
    suspend fun remove(handle: FitHandle) {
        engineFits.remove(handle.fitId)?.let { fit -> engine.modify { fit.remove() } }
        repository.removeFit(handle.fitId)
        handles = handles - handle
        // Loaded fits lost the effects in the engine; the others lose them here
        saveEngineFits()
        for (other in handles) {
            val storedFit = other.storedFit.withoutEffectsOf(handle.fitId)
            if (storedFit != other.storedFit) save(other, storedFit)
        }
    }

    /**
     * The engine fit of [handle]; the first time, it is loaded into the engine together with the
     * fits whose effects reach it.
     */
    suspend fun engineFitOf(handle: FitHandle): Fit = loadMutex.withLock {
        engineFits[handle.fitId]?.let { return it }
        val toLoad = linkedMapOf<Int, StoredFit>()
        fun collect(storedFit: StoredFit) {
            val fitId = storedFit.id!!
            if (fitId in engineFits || fitId in toLoad) return
            toLoad[fitId] = storedFit
            storedFit.affectingFitIds().forEach { id -> handleById(id)?.let { collect(it.storedFit) } }
        }
        collect(handle.storedFit)
        engine.modify {
            for ((fitId, storedFit) in toLoad) {
                val shipType = eveData.shipTypeOrNull(storedFit.shipTypeId) ?: error("Unknown ship type ${storedFit.shipTypeId}")
                engineFits[fitId] = newFit(storedFit, shipType, skillSets.handleById(storedFit.skillSetId).engineSkillSet)
            }
            for ((fitId, storedFit) in toLoad)
                addEffectsOfFits(engineFits.getValue(fitId), storedFit, engineFits::get)
        }
        engineFits.getValue(handle.fitId)
    }

    /**
     * Runs [block] in the fitting engine, then saves every loaded fit it changed. The fit editor
     * changes fits through this, so that each change is saved.
     */
    suspend fun <T> modifyAndSave(block: FittingEngine.ModificationScope.() -> T): T =
        engine.modify(block = block).also { saveEngineFits() }

    /** Saves each loaded fit that differs from its stored fit. */
    private fun saveEngineFits() {
        for ((fitId, fit) in engineFits) {
            val handle = handleById(fitId) ?: continue
            val storedFit = fit.toStoredFit(handle.storedFit, skillSets.handleOf(fit.character.skillSet)?.id, ::fitIdOf)
            if (storedFit != handle.storedFit) save(handle, storedFit.copy(lastModifiedTime = currentTimeMillis()))
        }
    }

    private fun save(handle: FitHandle, storedFit: StoredFit) {
        handle.storedFit = repository.saveFit(storedFit)
    }

    /**
     * Runs [block] with a temporary fit of [shipType] (and any fits it makes), removed from the
     * engine afterwards.
     */
    suspend fun <T> withTemporaryFit(shipType: ShipType, block: suspend TempFittingScope.() -> T): T {
        val scope = TempFittingScope(engine, shipType)
        try {
            return scope.block()
        } finally {
            scope.dispose()
        }
    }
}
