/*
 * Extension helpers on SkillSetHandle that tell built-in, user and character skill sets apart and
 * read user-side values through requireStoredSkillSet. The SSO token and update-time getters fail
 * on other handles, so read them only once isCharacterSkillSet returns true. SkillSetsContext holds
 * the handles: the built-in skill sets and the user's, which it keeps in the fit repository.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.types.SkillType
import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredSkillSet
import ixlavik.utils.currentTimeMillis
import kotlinx.coroutines.runBlocking

fun SkillSetHandle.isBuiltInSkillSet(): Boolean {
    return this is BuiltInSkillSetHandle
}

fun SkillSetHandle.isCharacterSkillSet(): Boolean {
    // Non-user handles return false here rather than failing the cast.
    val handle = this as? UserSkillSetHandle ?: return false
    val storedSkillSet = handle.requireStoredSkillSet()

    return storedSkillSet.ssoTokens != null
}

val SkillSetHandle.ssoTokens: EveSsoTokens
    get() {
        val handle = this as UserSkillSetHandle
        val storedSkillSet = handle.requireStoredSkillSet()

        // Both the cast and !! throw unless this is a user handle with stored tokens.
        return storedSkillSet.ssoTokens!!
    }

val SkillSetHandle.lastUpdateTimeUtcMillis: Long
    get() {
        val handle = this as UserSkillSetHandle
        val storedSkillSet = handle.requireStoredSkillSet()

        return storedSkillSet.lastUpdateTimeUtcMillis!!
    }

/**
 * In each branch the smart-cast name resolves to that subtype's own member property, which takes
 * precedence over this extension, so neither get nor set calls itself.
 */
var SkillSetHandle.engineSkillSet: SkillSet
    get() = when (this) {
        is UserSkillSetHandle -> engineSkillSet
        is BuiltInSkillSetHandle -> engineSkillSet
    }
    set(value) {
        when (this) {
            is UserSkillSetHandle -> engineSkillSet = value
            is BuiltInSkillSetHandle -> engineSkillSet = value
        }
    }

private const val UNKNOWN_SKILL_LEVEL: Int = 0

/**
 * The skill sets fits can use: the built-in ones and the user's, kept in [repository]. A
 * character's skill set is a user skill set with the character's SSO tokens.
 */
class SkillSetsContext(private val engine: FittingEngine, private val repository: FittingRepository) {

    /** "All 0" and "All V"; All V is the engine's default skill set, the one fits get when theirs is gone. */
    val builtInHandles: List<BuiltInSkillSetHandle> = listOf(
        BuiltInSkillSetHandle(-1, "All 0", runBlocking { engine.modify { newSkillSet { 0 } } }),
        BuiltInSkillSetHandle(-2, "All V", engine.defaultSkillSet),
    )

    val defaultHandle: BuiltInSkillSetHandle get() = builtInHandles.last()

    var userHandles: List<UserSkillSetHandle> by mutableStateOf(runBlocking {
        engine.modify { repository.skillSets.map { UserSkillSetHandle(it, newSkillSet(it)) } }
    })
        private set

    private fun FittingEngine.ModificationScope.newSkillSet(stored: StoredSkillSet) =
        newSkillSet { stored.levels[it.itemId] ?: UNKNOWN_SKILL_LEVEL }

    val allHandles: List<SkillSetHandle> get() = builtInHandles + userHandles

    /** The skill set with [id]; the default one for null or an id no skill set has (any more). */
    fun handleById(id: Int?): SkillSetHandle = allHandles.firstOrNull { it.id == id } ?: defaultHandle

    /** The handle of the engine's [skillSet], if it is one of these. */
    fun handleOf(skillSet: SkillSet): SkillSetHandle? = allHandles.firstOrNull { it.engineSkillSet === skillSet }

    /**
     * Adds a user skill set with [levels] (skills not among them at level 0); a character's skill
     * set with the character's [ssoTokens].
     */
    suspend fun add(name: String, levels: Map<SkillType, Int>, ssoTokens: EveSsoTokens? = null): UserSkillSetHandle {
        val stored = repository.saveSkillSet(
            StoredSkillSet(null, name, levels.mapKeys { it.key.itemId }, ssoTokens, currentTimeMillis())
        )
        return UserSkillSetHandle(stored, engine.modify { newSkillSet(stored) }).also { userHandles = userHandles + it }
    }

    /**
     * Sets the levels of the skills in [levels], e.g. as read anew from the character; the fits
     * with the skill set are recalculated.
     */
    suspend fun setLevels(handle: UserSkillSetHandle, levels: Map<SkillType, Int>) {
        engine.modify { handle.engineSkillSet.setLevels(levels.toList()) }
        update(handle) {
            it.copy(levels = it.levels + levels.mapKeys { (skill, _) -> skill.itemId }, lastUpdateTimeUtcMillis = currentTimeMillis())
        }
    }

    fun rename(handle: UserSkillSetHandle, name: String) = update(handle) { it.copy(name = name) }

    /** Keeps the character's refreshed [ssoTokens]. */
    fun setEveSsoTokens(handle: UserSkillSetHandle, ssoTokens: EveSsoTokens) = update(handle) { it.copy(ssoTokens = ssoTokens) }

    /** Removes the skill set; the fits with it get the default skill set. */
    suspend fun remove(handle: UserSkillSetHandle) {
        engine.modify { handle.engineSkillSet.remove() }
        repository.removeSkillSet(handle.id)
        handle.storedSkillSet = null
        userHandles = userHandles - handle
    }

    private fun update(handle: UserSkillSetHandle, transform: (StoredSkillSet) -> StoredSkillSet) {
        handle.storedSkillSet = repository.saveSkillSet(transform(handle.requireStoredSkillSet()))
    }
}
