/*
 * A user's skill set as the fit repository keeps it: its name and skill levels by skill type id,
 * and for a character's skill set, the character's SSO tokens and when the levels were last read.
 * Format 1 held only the name and levels; format 2 added the character's tokens and update time.
 */
package ixlavik.storage

import ixlavik.esi.EveSsoTokens
import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import ixlavik.utils.StoredCollection
import ixlavik.utils.readBoolean
import ixlavik.utils.readSizeAsShort
import ixlavik.utils.writeBoolean
import ixlavik.utils.writeSizeAsShort
import kotlinx.io.Sink
import kotlinx.io.Source

data class StoredSkillSet(
    /** Null until the repository assigns one. */
    val id: Int?,
    val name: String,
    /** Skill levels by skill type id. */
    val levels: Map<Int, Int>,
    val ssoTokens: EveSsoTokens? = null,
    val lastUpdateTimeUtcMillis: Long? = null,
)

object StoredSkillSetSerializer : StoredCollection.Serializer<StoredSkillSet> {

    override val itemFormatVersion: Int
        get() = error("StoredSkillSet format version is determined by the FitRepoItem serializer")

    override fun readItem(input: Source, formatVersion: Int): StoredSkillSet = with(input) {
        StoredSkillSet(
            id = readInt(),
            name = readUTF(),
            levels = List(readSizeAsShort()) { readEveId() to readByte().toInt() }.toMap(),
            ssoTokens = if (formatVersion >= 2 && readBoolean())
                EveSsoTokens(readUTF(), readUTF(), readInt(), readUTF(), readLong())
            else null,
            lastUpdateTimeUtcMillis = if (formatVersion >= 2 && readBoolean()) readLong() else null,
        )
    }

    override fun writeItem(output: Sink, item: StoredSkillSet): Unit = with(output) {
        writeInt(requireNotNull(item.id) { "Skill set has not been assigned an id" })
        writeUTF(item.name)
        writeSizeAsShort(item.levels.size)
        item.levels.forEach { (skillId, level) ->
            writeEveId(skillId)
            writeByte(level.toByte())
        }
        writeBoolean(item.ssoTokens != null)
        item.ssoTokens?.run {
            writeUTF(accessToken)
            writeUTF(refreshToken)
            writeInt(characterId)
            writeUTF(characterName)
            writeLong(lastRefreshedUtcMillis)
        }
        writeBoolean(item.lastUpdateTimeUtcMillis != null)
        item.lastUpdateTimeUtcMillis?.let { writeLong(it) }
    }
}
