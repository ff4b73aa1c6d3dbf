/*
 * The scripted training run, chosen by the "ixlavik.aotTraining" system property
 * (-Dixlavik.aotTraining=true): it runs the program's usual paths once so an ahead-of-time
 * compilation can learn them. It keeps its files in a folder of its own (unless "ixlavik.home"
 * names one), opens a new fit in the main window, edits it through the fit editor's actions,
 * undoes and redoes them, opens the market window, and then deletes its files.
 */
package ixlavik

import eve.data.ModuleSlotType
import ixlavik.fitting.items.Module
import ixlavik.ui.fiteditor.FitEditorUndoRedoContext
import ixlavik.ui.fiteditor.FitEditorUndoRedoQueue
import ixlavik.ui.fiteditor.NewModuleState
import ixlavik.ui.fiteditor.SingleModuleSlot
import ixlavik.ui.fiteditor.fitModulesToSlotGroupAction
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

private object AotTraining {
    val isRun = System.getProperty("ixlavik.aotTraining")?.toBoolean() == true

    /** The training run's own folder, when it made one. */
    val runDir: File? = if (isRun && System.getProperty("ixlavik.home") == null)
        Files.createTempDirectory("ixlavik-aot").toFile().also { System.setProperty("ixlavik.home", it.path) }
    else null
}

fun isAotTrainingRun(): Boolean = AotTraining.isRun

/**
 * Runs the training script in the running program.
 */
suspend fun runAotTraining(windowManager: IxlavikWindowManager) = coroutineScope {
    val eveData = IxlavikContext.eveData
    val handle = IxlavikContext.fits.add(eveData.shipType("Caracal"), "Training")
    windowManager.mainWindowFitOpener?.openFit(handle)
    delay(1000.milliseconds)

    val fit = IxlavikContext.fits.engineFitOf(handle)
    val queue = FitEditorUndoRedoQueue(FitEditorUndoRedoContext({ block -> IxlavikContext.fits.modifyAndSave(block) }, null), this)
    listOf(
        Triple("Heavy Missile Launcher I", ModuleSlotType.HIGH, 0),
        Triple("Medium Shield Extender I", ModuleSlotType.MEDIUM, 0),
        Triple("10MN Afterburner I", ModuleSlotType.MEDIUM, 1),
        Triple("Damage Control I", ModuleSlotType.LOW, 0),
    ).forEach { (name, slotType, slotIndex) ->
        val moduleType = eveData.moduleType(name)
        val state = if (moduleType.isActivable) Module.State.ACTIVE else Module.State.ONLINE
        fitModulesToSlotGroupAction(fit, moduleType, NewModuleState.Specified(state), SingleModuleSlot(fit, slotType, slotIndex))
            ?.let { queue.performAndAppend(it, concatenateCommands = false) }
        delay(200.milliseconds)
    }
    repeat(2) { queue.undo(); delay(200.milliseconds) }
    repeat(2) { queue.redo(); delay(200.milliseconds) }

    windowManager.openMarketTreeWindow()
    delay(1000.milliseconds)
    windowManager.closeMarketTreeWindow()
    println("Training run done: ${fit.modules.all.size} modules fitted, ${fit.defenses.ehp.toInt()} EHP")
}

/**
 * Deletes the files the training run made.
 */
fun deleteAotTrainingRunFiles() {
    AotTraining.runDir?.deleteRecursively()
}
