/*
 * A grid of rows and cells: SimpleGrid lays out the rows its content emits one under another, and
 * in each row the cells sit in the grid's columns, so the cells of all rows line up. Rows know
 * their index (LocalRowIndex), which lets a row be dragged onto another to reorder them.
 */
package compose.widgets

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.*
import androidx.compose.ui.unit.*
import kotlin.math.roundToInt

/**
 * The index of the grid row being composed.
 */
val LocalRowIndex = compositionLocalOf { -1 }

/**
 * The grid's rows are made in this scope; [columnWidths] gives each column's width, where
 * Dp.Unspecified columns share the width the others leave.
 */
class GridScope internal constructor(val columnWidths: List<Dp>) {

    // Where each row is in the window, for finding the row under the mouse while dragging.
    private val rowBounds = mutableMapOf<Int, Rect>()

    internal var drag: RowDrag? by mutableStateOf(null)
    internal var gridBounds = Rect.Zero

    internal fun rowAt(windowY: Float): Int? =
        rowBounds.entries.firstOrNull { windowY >= it.value.top && windowY < it.value.bottom }?.key

    internal fun rowTopOf(row: Int): Float? = rowBounds[row]?.top

    /**
     * Composes [content] as the row at [rowIndex].
     */
    @Composable
    fun inRow(rowIndex: Int, content: @Composable () -> Unit) {
        CompositionLocalProvider(LocalRowIndex provides rowIndex, content = content)
    }

    /**
     * A row of cells, placed in the grid's columns.
     */
    @Composable
    fun row(
        modifier: Modifier = Modifier,
        rowIndex: Int = LocalRowIndex.current,
        content: @Composable GridRowScope.() -> Unit,
    ) {
        Layout(
            content = { GridRowScope.content() },
            modifier = modifier.fillMaxWidth().onGloballyPositioned { rowBounds[rowIndex] = it.boundsInWindow() },
        ) { measurables, constraints ->
            val widths = columnWidths.map { if (it == Dp.Unspecified) -1 else it.roundToPx() }
            val flexibleCount = widths.count { it < 0 }
            val available = if (constraints.hasBoundedWidth) constraints.maxWidth else widths.filter { it > 0 }.sum()
            val flexibleWidth = if (flexibleCount == 0) 0
                else ((available - widths.filter { it > 0 }.sum()) / flexibleCount).coerceAtLeast(0)
            val actualWidths = widths.map { if (it < 0) flexibleWidth else it }
            val starts = actualWidths.runningFold(0) { x, w -> x + w }
            val placeables = measurables.map { measurable ->
                val cell = measurable.layoutId as Cell
                val end = (cell.column + cell.span).coerceAtMost(actualWidths.size)
                val width = (starts[end] - starts[cell.column]).coerceAtLeast(0)
                Triple(measurable.measure(Constraints(width, width, 0, constraints.maxHeight)), cell, starts[cell.column])
            }
            val height = maxOf(placeables.maxOfOrNull { it.first.height } ?: 0, constraints.minHeight)
            layout(available, height) {
                for ((placeable, _, x) in placeables)
                    placeable.place(x, (height - placeable.height) / 2)
            }
        }
    }

    private class Cell(val column: Int, val span: Int)

    /**
     * The cells of a row are made in this scope.
     */
    object GridRowScope {

        /**
         * A cell covering [spanColumns] columns from [column], with [content] aligned in it.
         */
        @Composable
        fun cell(
            column: Int,
            spanColumns: Int = 1,
            modifier: Modifier = Modifier,
            contentAlignment: Alignment = Alignment.CenterStart,
            content: @Composable BoxScope.() -> Unit,
        ) {
            Box(Modifier.layoutId(Cell(column, spanColumns)).then(modifier), contentAlignment, content = content)
        }

        /**
         * A cell with nothing in it, keeping its columns blank.
         */
        @Composable
        fun emptyCell(column: Int, spanColumns: Int = 1) = cell(column, spanColumns) {}
    }
}

internal class RowDrag(val fromRow: Int, windowY: Float, val content: @Composable () -> Unit) {
    var windowY by mutableStateOf(windowY)
    var targetRow: Int? by mutableStateOf(null)
}

/**
 * A grid whose [columnWidths] are given; Dp.Unspecified columns share the remaining width.
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    modifier: Modifier = Modifier,
    content: @Composable GridScope.() -> Unit,
) {
    val scope = remember(columnWidths) { GridScope(columnWidths) }
    Box(modifier.onGloballyPositioned { scope.gridBounds = it.boundsInWindow() }) {
        Column { scope.content() }
        val drag = scope.drag ?: return@Box
        // The dragged row follows the mouse, over a line where it would be dropped.
        val top = { y: Float -> IntOffset(0, (y - scope.gridBounds.top).roundToInt()) }
        drag.targetRow?.let { scope.rowTopOf(it) }?.let { targetTop ->
            Box(Modifier.offset { top(targetTop) }.fillMaxWidth().height(2.dp).background(LocalContentColor.current))
        }
        Box(Modifier.offset { top(drag.windowY) }.alpha(0.7f)) { drag.content() }
    }
}

/**
 * Lets the row be dragged onto another row of the grid: [draggedItemContent] follows the mouse,
 * and dropping on a row [canMoveToRow] accepts calls [onMove] with this row's index and that
 * row's.
 */
@Composable
context(grid: GridScope)
fun Modifier.dragRowToReorder(
    draggedItemContent: @Composable () -> Unit,
    canMoveToRow: (Int) -> Boolean,
    onMove: (fromRow: Int, toRow: Int) -> Unit,
): Modifier {
    val rowIndex = LocalRowIndex.current
    val currentCanMove by rememberUpdatedState(canMoveToRow)
    val currentOnMove by rememberUpdatedState(onMove)
    val currentContent by rememberUpdatedState(draggedItemContent)
    var rowTop by remember { mutableStateOf(0f) }
    return onGloballyPositioned { rowTop = it.boundsInWindow().top }.pointerInput(grid, rowIndex) {
        detectDragGestures(
            onDragStart = { grid.drag = RowDrag(rowIndex, rowTop + it.y) { currentContent() } },
            onDrag = { change, amount ->
                change.consume()
                grid.drag?.let { drag ->
                    drag.windowY += amount.y
                    drag.targetRow = grid.rowAt(drag.windowY)?.takeIf { it != rowIndex && currentCanMove(it) }
                }
            },
            onDragEnd = {
                val target = grid.drag?.targetRow
                grid.drag = null
                if (target != null) currentOnMove(rowIndex, target)
            },
            onDragCancel = { grid.drag = null },
        )
    }
}
