/*
 * Tests the fit list's jobs through its state and the fits collection: new, rename, duplicate,
 * delete and paste from the clipboard, with the selection following the list.
 */
package ixlavik.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import eve.data.TestEveData
import ixlavik.IxlavikContext
import java.awt.datatransfer.StringSelection
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** A clipboard holding [text]. */
private class TextClipboard(text: String) : Clipboard {
    override val nativeClipboard = java.awt.datatransfer.Clipboard("test").apply { setContents(StringSelection(text), null) }
    override suspend fun getClipEntry() = ClipEntry(nativeClipboard.getContents(null))
    override suspend fun setClipEntry(clipEntry: ClipEntry?) = Unit
}

class FitListTest {

    @Test
    fun `fits are made, renamed, duplicated, deleted and pasted through the list`() = runBlocking {
        IxlavikContext.initialize(TestEveData, Files.createTempDirectory("fits").resolve("fits.dat").toFile())
        val fits = IxlavikContext.fits
        val state = FitListState({ fits.handles }, { true }, LazyListState())

        val rifter = fits.add(TestEveData.shipType("Rifter"), "Rifter fit")
        assertEquals(rifter, state.selectedFitHandle)
        fits.rename(rifter, "Brawler")
        assertEquals("Brawler", state.fitHandles.single().name)

        val copy = fits.duplicate(rifter)
        assertEquals(listOf("Brawler", "Brawler (copy)"), state.fitHandles.map { it.name })
        state.selectionModel.select(1)
        assertEquals(copy, state.selectedFitHandle)
        fits.remove(copy)
        // The selection moves to the fit left in its place
        assertEquals(rifter, state.selectedFitHandle)

        val pasted = importFitFromClipboard(TextClipboard("[Caracal, Pasted]\nDamage Control I\n\nCap Booster 100 x10\n"))
        assertEquals("Pasted", pasted.value().name)
        assertEquals(2, fits.handles.size)
        assertFalse(importFitFromClipboard(TextClipboard("no fit here")).isSuccess)
    }
}
