/*
 * The graphs window: a side list of the graphs (lock time, generic effect) and the chosen graph's
 * pane. Also what the graph panes share: BasicGraph, a line graph in the theme's colours, and
 * GraphPaneScaffold, the graph above its editor. The window opens with the main window's selected
 * fit, which the lock time graph starts with.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import compose.widgets.FunctionLineGraph
import compose.widgets.GraphLine
import compose.widgets.defaultGraphProperties
import ixlavik.IxlavikWindowManager
import ixlavik.fits.FitHandle
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SecondaryWindow
import ixlavik.ui.base
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.PaneDescriptor
import ixlavik.ui.widgets.Panes

/** The name of the graphs window, under which its state is kept. */
const val GRAPHS_WINDOW = "graphs"

// The fit the lock time graph starts with: the one selected in the main window when the graphs
// window was last opened.
private var graphsInitialFit: FitHandle? by mutableStateOf(null)

/**
 * Opens the graphs window (or brings it to the front), adding [fitHandle] to the lock time graph.
 */
fun IxlavikWindowManager.openGraphsWindow(fitHandle: FitHandle?) {
    graphsInitialFit = fitHandle
    openSecondaryWindow(GRAPHS_WINDOW)
}

private enum class GraphPane(override val title: String) : PaneDescriptor {
    LockTime("Lock Time"),
    GenericEffect("Generic Effect");

    override val icon: (@Composable (Modifier) -> Unit)? get() = null
}

/**
 * The graphs window, while it is open.
 */
@Composable
fun GraphsWindow() = SecondaryWindow(GRAPHS_WINDOW, "Graphs", DpSize(1100.dp, 750.dp)) {
    GraphsWindowContent(graphsInitialFit)
}

/**
 * The graphs side by side with their list; the lock time graph starts with [initialFitHandle].
 */
@Composable
fun GraphsWindowContent(initialFitHandle: FitHandle?) {
    var selectedPane by rememberSaveable { mutableStateOf(GraphPane.LockTime) }
    Panes(
        paneDescriptors = GraphPane.entries,
        paneDescriptorsListModifier = Modifier.width(180.dp).fillMaxHeight(),
        paneContent = { pane ->
            when (pane) {
                GraphPane.LockTime -> LockTimeGraphPane(initialFitHandle)
                GraphPane.GenericEffect -> GenericEffectGraphPane()
            }
        },
        selectedPane = selectedPane,
        setSelectedPane = { selectedPane = it },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * A graph pane: [graph] taking the room [editor] leaves below it. Each gets the modifier to apply.
 */
@Composable
fun GraphPaneScaffold(graph: @Composable (Modifier) -> Unit, editor: @Composable (Modifier) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger),
    ) {
        graph(Modifier.fillMaxWidth().weight(1f))
        editor(Modifier.fillMaxWidth())
    }
}

/**
 * Draws [lines] over [xRange] and [yRange] in the theme's colours, the axes' and the hovered
 * values written by [xValueFormatter] and [yValueFormatter].
 */
@Composable
fun BasicGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    xValueFormatter: (Double) -> String,
    yValueFormatter: (Double) -> String,
    lines: List<GraphLine>,
) {
    val contentColor = LocalContentColor.current
    val outlineColor = if (IxlavikTheme.colors.base().isLight) Color.Black else Color.White
    FunctionLineGraph(
        xRange = xRange,
        yRange = yRange,
        graphLines = lines,
        modifier = modifier,
        graphProperties = defaultGraphProperties.let { default ->
            default.copy(
                fillColor = contentColor.copy(alpha = 0.15f),
                axisLineColor = contentColor,
                xAxisLabelHeight = 40.dp,
                yAxisLabelWidth = 80.dp,
                formatXValueAxisLabel = xValueFormatter,
                formatYValueAxisLabel = yValueFormatter,
                hoverLineProperties = default.hoverLineProperties.copy(
                    lineColor = contentColor,
                    outlineColor = outlineColor,
                    formatXValue = xValueFormatter,
                    formatYValue = { _, _, y -> yValueFormatter(y) },
                ),
            )
        },
    )
}
