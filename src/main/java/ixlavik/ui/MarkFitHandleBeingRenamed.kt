/*
 * Defers starting a rename so the list has time to include a newly created fit.
 */
package ixlavik.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import ixlavik.fits.FitHandle
import kotlin.time.Duration.Companion.milliseconds

/**
 * Waits briefly for the new fit to show up in the list, then starts renaming it if it is there.
 */
internal suspend fun markFitHandleBeingRenamed(
    newFitHandle: FitHandle,
    currentFitListState: State<FitListState>,
) {
    delay(250.milliseconds)
    // Reads through the State, so a FitListState that was replaced during the delay is the one
    // checked and updated.
    if (newFitHandle in currentFitListState.value.fitHandles) {
        currentFitListState.value.fitHandleBeingRenamed = newFitHandle
    }
}
