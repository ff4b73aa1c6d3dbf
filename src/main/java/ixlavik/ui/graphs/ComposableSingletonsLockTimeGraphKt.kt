/*
 * Supplies composable pieces for a graph: the info cells of each source row and a fixed "Scan
 * Resolution" text label.
 */
package ixlavik.ui.graphs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import compose.widgets.GridScope

/**
 * Info cells of a source row in the graph's source list; the sources here are always lockers.
 */
@Composable
internal fun GridScope.GridRowScope.sourceRowContent(source: GraphSource, firstInfoColumnIndex: Int) {
    // The unchecked cast throws ClassCastException for any source that is not a Locker.
    LockerRowInfoCells(source as Locker, firstInfoColumnIndex)
}

@Composable
internal fun scanResolutionLabel() = Text("Scan Resolution")
