/*
 * Tests the fit repository's file: fits and skill sets saved by one repository are read back by
 * another, and files of older format versions are read in their own layouts.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module
import ixlavik.raf.writeUTF
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.utils.writeBoolean
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import kotlinx.io.writeDouble

/**
 * Every test writes to a new temporary file, and a second repository on the same file plays a
 * restart.
 */
class FittingRepositoryTest {

    /**
     * A new directory for each test instance, so no earlier file is read.
     */
    private val file = File(Files.createTempDirectory("fits").toFile(), "fits.dat")

    @Test
    fun `fits and skill sets are read back by a new repository`() {
        // saveSkillSet returns the skill set with its id filled in, and the fit below refers to
        // that id.
        val repository = FittingRepository(file)
        val skillSet = repository.saveSkillSet(
            StoredSkillSet(null, "Pilot", mapOf(3330 to 4), EveSsoTokens("access", "refresh", 90000001, "Pilot", 1000L), 2000L)
        )
        // A loaded module with a fractional spool-up count, used in two high slots around an empty
        // one.
        val module = StoredModule(499, Module.State.ACTIVE, 209, null, listOf(SpoolupCyclesExtraAttribute(SpoolupCycles.Number(2.5))))
        // Saved first, so its id exists for the remote and damage effects that point at it.
        val other = repository.saveFit(StoredFit(null, 1L, 2L, "Other", shipTypeId = 587))
        val otherId = other.id!!
        // Fills nearly every field, so one round trip goes through each part of the layout.
        val fit = repository.saveFit(
            StoredFit(
                null, 3L, 4L, "Everything", listOf("PvP"), skillSet.id, 29984, -2.5, true,
                StoredFit.StoredTacticalMode(35676),
                ValueByEnum(Array(SubsystemType.Kind.entries.size) { StoredFit.StoredSubsystem(45590 + it) }),
                highSlotRack = listOf(module, null, module),
                medSlotRack = listOf(StoredModule(578, Module.State.OVERLOADED)),
                lowSlotRack = listOf(StoredModule(2046, Module.State.ONLINE, mutation = StoredMutation(52224, listOf(974 to 0.6)),
                    extraAttributes = listOf(AdaptationCyclesExtraAttribute(AdaptationCycles.Maximum)))),
                rigs = listOf(null, StoredModule(31790, Module.State.OFFLINE)),
                droneGroups = listOf(StoredFit.StoredDroneGroup(2454, 5, true)),
                cargoItems = listOf(StoredFit.StoredCargoItem(209, 1000)),
                implants = listOf(StoredFit.StoredImplant(33923, false)),
                boosters = listOf(StoredFit.StoredBooster(9950, true, listOf(974))),
                environments = listOf(StoredFit.StoredEnvironment(30883, true)),
                commandEffects = listOf(StoredFit.StoredRemoteEffect(otherId, true)),
                hostileEffects = listOf(StoredFit.StoredRemoteEffect(otherId, false)),
                friendlyEffects = listOf(StoredFit.StoredRemoteEffect(otherId, true)),
                moduleEffects = listOf(StoredModule(533, Module.State.OFFLINE)),
                droneEffects = listOf(StoredFit.StoredDroneGroup(2486, 2, false)),
                incomingDamageEffects = listOf(
                    StoredDamageEffect.PureDamage(true, DamageType.THERMAL, 100.0),
                    StoredDamageEffect.Fit(false, 2, otherId),
                    StoredDamageEffect.Ammo(true, 3, 209),
                    StoredDamageEffect.DroneGroup(true, 4, 2454),
                ),
            )
        )

        val reread = FittingRepository(file)
        // The fits come back in the order they were saved, equal field by field.
        assertEquals(listOf(other, fit), reread.fits)
        assertEquals(listOf(skillSet), reread.skillSets)
    }

    @Test
    fun `older format versions are read in their own layouts`() {
        // Repository version 5: tagged items, skill sets in format 1, fits in format 5
        val buffer = Buffer().apply {
            // The repository's format version comes first.
            writeInt(5)
            // Every item starts with a tag: 2 for a skill set and 1 for a fit.
            writeInt(2) // a skill set: id, name, levels
            // The skill set is written as an id, a name, then a short count of levels, each level
            // a skill id and a byte.
            writeInt(7); writeUTF("Old"); writeShort(1); writeInt(3330); writeByte(3)
            writeInt(1) // a fit: id, name, skill set, ship, no tactical mode or subsystems
            // The fit is written as an id and a name, then true and 7 for its skill set, then ship
            // 621. The two false values say there is no tactical mode and no subsystems.
            writeInt(9); writeUTF("Old fit"); writeBoolean(true); writeInt(7); writeInt(621); writeBoolean(false); writeBoolean(false)
            // High rack: an active launcher with a charge whose spoolup cycles were an int
            writeByte(1); writeBoolean(true); writeInt(499); writeByte(13); writeInt(209); writeBoolean(false)
            // A short count of one extra attribute, then two ints, which the expected fit below
            // reads as SpoolupCycles.Maximum.
            writeShort(1); writeInt(1); writeInt(3)
            writeByte(0) // medium rack
            // Low rack: a mutated module with the name format 14 and older kept, and adaptation
            // cycles whose maximum was Short.MAX_VALUE
            writeByte(1); writeBoolean(true); writeInt(2046); writeByte(3)
            // true marks a mutation: the mutaplasmid id, the kept name, then a short count of one
            // attribute with its double value.
            writeBoolean(true); writeInt(52224); writeUTF("Decayed"); writeShort(1); writeInt(974); writeDouble(0.6)
            writeShort(1); writeInt(2); writeInt(Short.MAX_VALUE.toInt())
            writeByte(0) // rigs
            writeByte(1); writeInt(2454); writeByte(0x85.toByte()); writeBoolean(false) // 5 active drones
            writeShort(0); writeByte(0) // cargo, implants
            // A booster in this format has no side-effect list, so it is read as an empty one.
            writeByte(1); writeInt(9950); writeBoolean(true) // a booster without side effects
            repeat(5) { writeByte(0) } // command, hostile, friendly, module and drone effects
        }
        // Overwrites the file with the old layout.
        file.writeBytes(buffer.readByteArray())

        val repository = FittingRepository(file)
        // Old skill sets have no tokens and no time, so those fields take their defaults.
        assertEquals(listOf(StoredSkillSet(7, "Old", mapOf(3330 to 3))), repository.skillSets)
        val fit = repository.fits.single()
        // The old layout has one time, which is used for both creation and last change.
        val expected = StoredFit(
            9, fit.creationTime, fit.creationTime, "Old fit", skillSetId = 7, shipTypeId = 621,
            highSlotRack = listOf(StoredModule(499, Module.State.ACTIVE, 209, null, listOf(SpoolupCyclesExtraAttribute(SpoolupCycles.Maximum)))),
            lowSlotRack = listOf(StoredModule(2046, Module.State.ONLINE, null, StoredMutation(52224, listOf(974 to 0.6)),
                listOf(AdaptationCyclesExtraAttribute(AdaptationCycles.Maximum)))),
            droneGroups = listOf(StoredFit.StoredDroneGroup(2454, 5, true)),
            boosters = listOf(StoredFit.StoredBooster(9950, true, emptyList())),
        )
        assertEquals(expected, fit)
    }

    @Test
    fun `a file of a newer or unknown version is not read`() {
                // The version, then the start of an item
        file.writeBytes(byteArrayOf(0, 0, 0, 18, 0, 0, 0, 1))
        // Version 18 is newer than this reader knows, and it is reported as a possible downgrade,
        // not as corruption.
        assertFailsWith<PossibleAppDowngradeException> { FittingRepository(file) }
        file.writeBytes(byteArrayOf(0, 0, 0, 0, 0, 0, 0, 1))
        // Version 0 is no known version, so the file counts as corrupt.
        assertFailsWith<CorruptFitRepository> { FittingRepository(file) }
    }
}
