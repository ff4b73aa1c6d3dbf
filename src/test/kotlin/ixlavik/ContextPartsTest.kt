/*
 * Tests the parts of the app's context: settings saved and read back (and defaults for a missing
 * or broken file), tournament rules, and the name searches.
 */
package ixlavik

import eve.data.TestEveData
import ixlavik.tournaments.getTournamentDescriptorById
import ixlavik.tournaments.isBoosterLegal
import ixlavik.tournaments.isCargoItemLegal
import ixlavik.tournaments.isImplantLegal
import ixlavik.tournaments.isShipLegal
import ixlavik.tournaments.shipPoints
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ContextPartsTest {

    private val eveData = TestEveData

    @Test
    fun `settings are saved on change and read back, with defaults for a missing or broken file`() {
        // The file lives in a new temporary directory and does not exist yet.
        val file = Files.createTempDirectory("settings").resolve("settings.json").toFile()
        val settings = IxlavikSettings.load(file)
        // Loading a missing file gives defaults and does not create the file.
        assertFalse(file.exists())
        settings.prices.showInFitEditorState.value = true
        settings.graphs.virtualFitScanResolution.value = 123.0
        settings.activeTournamentId = "at_xix"

        // No explicit save is called, so reading these values back shows that each change is saved
        // as soon as it is made.
        val reread = IxlavikSettings.load(file)
        assertTrue(reread.prices.showInFitEditor)
        assertEquals(123.0, reread.graphs.virtualFitScanResolution.value)
        assertEquals("at_xix", reread.activeTournamentId)

        // A file that isn't valid JSON loads as defaults instead of throwing, so the flag is false
        // and no tournament is active.
        file.writeText("{ not json")
        val broken = IxlavikSettings.load(file)
        assertFalse(broken.prices.showInFitEditor)
        assertNull(broken.activeTournamentId)
    }

    @Test
    fun `tournament rules reject what they forbid and allow the rest`() {
        // getValue throws if the id isn't known, which fails the test before any rule is checked.
        val alliance = getTournamentDescriptorById().getValue("at_xix").rules
        val anger = getTournamentDescriptorById().getValue("ag_2022").rules
        val booster = eveData.boosterType("Standard Blue Pill Booster")
        val implant = eveData.implantType("Low-grade Crystal Alpha")

        // The two rule sets treat these items in opposite ways: the first forbids the booster and
        // allows the implant, the second the reverse.
        assertFalse(isBoosterLegal(eveData, alliance, booster))
        assertTrue(isBoosterLegal(eveData, anger, booster))
        assertTrue(isImplantLegal(eveData, alliance, implant))
        assertFalse(isImplantLegal(eveData, anger, implant))
        // Cargo has its own check: the booster is refused in cargo, while a capacitor charge is
        // allowed.
        assertFalse(eveData.isCargoItemLegal(alliance, booster))
        assertTrue(eveData.isCargoItemLegal(alliance, eveData.chargeType("Cap Booster 100")))
        // With no rules, that is no active tournament, the booster is allowed.
        assertTrue(isBoosterLegal(eveData, null, booster))

        val caracal = eveData.shipType("Caracal")
        assertTrue(isShipLegal(alliance, caracal))
        // The same ship costs different points in each tournament: 4 in one, 6 in the other.
        assertEquals(4, alliance.shipPoints(caracal))
        assertEquals(6, anger.shipPoints(caracal))
    }

    @Test
    fun `the context loads fits and skill sets from the user's folder and closes them saved`() = runBlocking {
        val fitsFile = Files.createTempDirectory("fits").resolve("fits.dat").toFile()
        // Fits are read from fitsFile, and close writes them and the skill sets back before the
        // context is loaded a second time.
        IxlavikContext.initialize(eveData, fitsFile)
        val handle = IxlavikContext.fits.add(eveData.shipType("Rifter"), "Brawler")
        IxlavikContext.skillSets.add("Mine", mapOf(eveData.skillType("Navigation") to 4))
        IxlavikContext.settings.activeTournamentId = "ag_2022"
        IxlavikContext.close()

        // Settings are read again before the second initialize, so the active tournament set above
        // comes back.
        IxlavikContext.loadSettings()
        IxlavikContext.initialize(eveData, fitsFile)
        assertEquals(listOf("Brawler"), IxlavikContext.fits.handles.map { it.name })
        // The reloaded fit keeps the id it was given when it was added.
        assertEquals(handle.fitId, IxlavikContext.fits.handles.single().fitId)
        assertEquals(listOf("Mine"), IxlavikContext.skillSets.userHandles.map { it.name })
        // The id "ag_2022" saved in the settings comes back as the active tournament with its
        // display name.
        assertEquals("Anger Games 2022", IxlavikContext.tournaments.activeTournament?.name)
    }

    @Test
    fun `searches match by parts of names, best matches first`() = runBlocking {
        val autoSuggest = AutoSuggest(eveData)
        // "dam cont" matches by parts of words in the name. Only the first two results are
        // compared, since the best matches come first.
        assertEquals(
            listOf("Damage Control I", "Damage Control II"),
            autoSuggest.moduleTypes.invoke("dam cont").map { it.name }.take(2)
        )
        assertEquals(listOf("Low-grade Crystal"), autoSuggest.implantSets("crystal").map { it.displayName })
        // A query that matches nothing gives an empty list rather than null.
        assertTrue(autoSuggest.shipTypes("xyz").isEmpty())
        // Caracal comes first for "car", ahead of the other ships whose names contain the same
        // letters.
        assertEquals("Caracal", autoSuggest.shipTypes("car").first().name)
    }
}
