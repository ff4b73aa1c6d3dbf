/*
 * Tests the user's fits over the engine: changes made to engine fits are saved, and the fits, with
 * their skill sets and the effects of other fits, are there again after a restart.
 */
package ixlavik.fits

import eve.data.TestEveData
import eve.data.ModuleSlotType
import ixlavik.SkillSetsContext
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.storage.FittingRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * Two Contexts on one file play two program starts; the file is the only thing they share.
 */
class FitsContextTest {

    private val eveData = TestEveData

    /**
     * A new temporary directory for each test instance, so the file starts absent.
     */
    private val file = File(Files.createTempDirectory("fits").toFile(), "fits.dat")

    /**
     * One program start: an engine, a repository on the file, then the skill-set and fit layers,
     * each built on the ones before it.
     */
    private class Contexts(file: File) {
        val engine = FittingEngine(TestEveData)
        val repository = FittingRepository(file)
        val skillSets = SkillSetsContext(engine, repository)
        val fits = FitsContext(TestEveData, engine, repository, skillSets)
    }

    @Test
    fun `fits changed in the engine are there again after a restart`() = runBlocking {
        val first = Contexts(file)
        val skillSet = first.skillSets.add("Learner", mapOf(eveData.skillType("Caldari Cruiser") to 3))
        val booster = first.fits.add(eveData.shipType("Rifter"), "Booster")
        val caracal = first.fits.add(eveData.shipType("Caracal"), "Caracal", skillSet)
        val boosterFit = first.fits.engineFitOf(booster)
        val caracalFit = first.fits.engineFitOf(caracal)
        // Engine fits are changed inside modifyAndSave so that the changes reach the file. The
        // command effect links the Caracal to the booster fit.
        first.fits.modifyAndSave {
            caracalFit.fitModule(eveData.moduleType("Damage Control I"), 1).setState(Module.State.OFFLINE)
            caracalFit.addCommandEffect(boosterFit)
        }
        // Renamed after the change, so the restart must show the new name and not the one the fit
        // was added with.
        first.fits.rename(booster, "Command")

        val second = Contexts(file)
        // The fits come back in the order they were added.
        assertEquals(listOf("Command", "Caracal"), second.fits.handles.map { it.name })
        val reloaded = second.fits.engineFitOf(second.fits.handles[1])
        val module = reloaded.modules.inSlot(ModuleSlotType.LOW, 1)!!
        assertEquals("Damage Control I" to Module.State.OFFLINE, module.type.name to module.state)
        // The command effect's source, mapped back to a handle, must be the reloaded booster fit.
        // This shows the link between the fits survived the restart.
        assertEquals(second.fits.handles[0], second.fits.handleOf(reloaded.remoteEffects.command.allExcludingAuxiliary.single().source))
        assertEquals(3, reloaded.character.skillSet.levelOf(eveData.skillType("Caldari Cruiser")))
        // The fit uses the engine skill set of the single reloaded user skill set itself.
        assertEquals(second.skillSets.userHandles.single().engineSkillSet, reloaded.character.skillSet)
    }
}
