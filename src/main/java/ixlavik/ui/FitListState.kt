/*
 * Keeps a fit list's UI state: the fit handles and query emptiness are derived from caller
 * lambdas, while the selection is stored as a fit plus an index and resolved against the current
 * list on each read. After recomputing the list, the owner calls onFitHandlesComputed, and
 * ListSelectionModel reads and writes the selection through selectedIndex and selectIndex.
 */
package ixlavik.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import compose.widgets.ListSelectionModel
import ixlavik.fits.FitHandle
import ixlavik.utils.indexOfOrNull

@Stable
internal class FitListState(
    fitHandles: () -> List<FitHandle>,
    isQueryEmpty: () -> Boolean,
    val lazyListState: LazyListState,
) {
    private val fitHandlesState = derivedStateOf(fitHandles)
    val fitHandles by fitHandlesState

    private val isQueryEmptyState = derivedStateOf(isQueryEmpty)
    val isQueryEmpty by isQueryEmptyState

    private val fitHandlesQueryState = mutableStateOf("")
    var fitHandlesQuery by fitHandlesQueryState
        private set

    /**
     * Must be declared after fitHandlesState, because firstFitSelection reads fitHandles while the
     * object is being constructed.
     */
    private val selectionState = mutableStateOf(firstFitSelection())
    private var selection by selectionState

    fun onFitHandlesComputed(query: String) {
        // An unchanged query keeps the user's current selection; only a new query resets it to the
        // first fit.
        if (query == fitHandlesQuery) return
        fitHandlesQuery = query
        selection = firstFitSelection()
    }

    private fun firstFitSelection() = Selection(fitHandles.firstOrNull(), 0)

    // Keeps the selected fit selected when the list changes; otherwise keeps the index, clamped to the list
    private val selectedIndexState = derivedStateOf {
        val fitHandles = this.fitHandles
        when {
            fitHandles.isEmpty() -> null
            else -> {
                // For example, if the selected fit at index 3 is removed and two fits remain, it
                // is not found, so index 3 is clamped to 1.
                selection.fitHandle
                    ?.let(fitHandles::indexOfOrNull)
                    ?: selection.index.coerceAtMost(fitHandles.lastIndex)
            }
        }
    }

    private val selectedIndex by selectedIndexState

    val selectedFitHandle: FitHandle?
        get() = selectedIndex?.let { fitHandles[it] }

    val selectionModel = ListSelectionModel(
        ::selectedIndex,
        ::selectIndex,
        { this.fitHandles.indices },
    )

    private fun selectIndex(index: Int): Boolean {
        val fitHandles = fitHandles
        if (index !in fitHandles.indices) return false
        val prevSelectedIndex = selectedIndex
        selection = Selection(fitHandles[index], index)
        // Returns true when nothing was selected before or the resolved index differs from the
        // previous one.
        return prevSelectedIndex == null || index != prevSelectedIndex
    }

    private val fitHandleBeingRenamedState = mutableStateOf<FitHandle?>(null)
    var fitHandleBeingRenamed by fitHandleBeingRenamedState

    private val fitHandleForTagEditingState = mutableStateOf<FitHandle?>(null)
    var fitHandleForTagEditing by fitHandleForTagEditingState

    private class Selection(
        val fitHandle: FitHandle?,
        val index: Int,
    )
}
