/*
 * Stand-in replacing the generated client of the game's API (ESI): a character's skills answer.
 */
package eve.esi.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CharactersSkills(
    val skills: List<CharactersSkillsSkillsInner>,
)

@Serializable
data class CharactersSkillsSkillsInner(
    @SerialName("skill_id") val skillId: Int,
    /** The level in effect, which a clone state may hold below the trained level. */
    @SerialName("active_skill_level") val activeSkillLevel: Int,
    @SerialName("trained_skill_level") val trainedSkillLevel: Int,
)
