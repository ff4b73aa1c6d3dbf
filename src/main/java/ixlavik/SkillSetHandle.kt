/*
 * Handles of the skill sets a fit can use: a built-in skill set (every skill at one level) or a
 * user's skill set, which the fit repository keeps. Each holds the engine's skill set that fits
 * with it use.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.fitting.SkillSet
import ixlavik.storage.StoredSkillSet

sealed interface SkillSetHandle {
    /** The id fits store; built-in skill sets have negative ids. */
    val id: Int
    val name: String
}

class BuiltInSkillSetHandle internal constructor(
    override val id: Int,
    override val name: String,
    var engineSkillSet: SkillSet,
) : SkillSetHandle

class UserSkillSetHandle internal constructor(storedSkillSet: StoredSkillSet, var engineSkillSet: SkillSet) : SkillSetHandle {

    override val id: Int = storedSkillSet.id!!

    /** The skill set as last saved; null once it was removed. */
    var storedSkillSet: StoredSkillSet? by mutableStateOf(storedSkillSet)
        internal set

    override val name: String get() = requireStoredSkillSet().name

    /** The stored skill set; throws when it was removed. */
    fun requireStoredSkillSet(): StoredSkillSet = storedSkillSet ?: error("Skill set $id was removed")
}
