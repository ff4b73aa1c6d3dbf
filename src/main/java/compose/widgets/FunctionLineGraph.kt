/*
 * A line graph of functions of one variable: the lines over an x range, axes with labelled ticks,
 * and, where the mouse is, a vertical line with the value of each line there.
 */
package compose.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.*
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.*
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** How a line is drawn. */
class LineStyle(val color: Color)

/** A line style that is the same along the whole line. */
class FixedLineStyle(val lineStyle: () -> LineStyle)

/** A line of the graph: the values of [function], drawn [lineThickness] pixels wide. */
class GraphLine(
    val title: String,
    val function: (Double) -> Double,
    val lineThickness: Float = 1f,
    val getLineStyle: FixedLineStyle,
)

/** The line where the mouse is, and how the values there are written (outlined, to stay readable). */
data class HoverLineProperties(
    val lineColor: Color,
    val lineThickness: Float,
    val outlineColor: Color,
    val formatXValue: (Double) -> String,
    val formatYValue: (GraphLine, x: Double, y: Double) -> String,
)

/** The look of a graph: the plot area's fill, the axes and the room and formats of their labels. */
data class GraphProperties(
    val fillColor: Color,
    val axisLineColor: Color,
    val xAxisLabelHeight: Dp,
    val yAxisLabelWidth: Dp,
    val formatXValueAxisLabel: (Double) -> String,
    val formatYValueAxisLabel: (Double) -> String,
    val hoverLineProperties: HoverLineProperties,
)

/**
 * Writes a value with two decimal places, so 1.234 becomes "1.23"; String.format uses the default
 * locale, which decides the decimal separator.
 */
private val defaultFormat = { value: Double -> "%.2f".format(value) }

/**
 * The default look: no fill, grey axes, 24 dp under the plot for the x labels, 48 dp left of it
 * for the y labels, and hover values in the same two-decimal format.
 */
val defaultGraphProperties = GraphProperties(
    fillColor = Color.Transparent,
    axisLineColor = Color.Gray,
    xAxisLabelHeight = 24.dp,
    yAxisLabelWidth = 48.dp,
    formatXValueAxisLabel = defaultFormat,
    formatYValueAxisLabel = defaultFormat,
    hoverLineProperties = HoverLineProperties(Color.Gray, 1f, Color.Black, defaultFormat) { _, _, y -> defaultFormat(y) },
)

/**
 * Each axis gets this many ticks, at fractions 0, 0.25, 0.5, 0.75 and 1 of its range.
 */
private const val TickCount = 5

/**
 * Draws [graphLines] over [xRange], with [yRange] from the bottom of the plot to its top.
 */
@Composable
fun FunctionLineGraph(
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    graphLines: List<GraphLine>,
    modifier: Modifier = Modifier,
    graphProperties: GraphProperties = defaultGraphProperties,
) {
    // The pointer's x in canvas pixels, or null once it has left; as a state, each move redraws
    // the canvas.
    var hoverX: Float? by remember { mutableStateOf(null) }
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current)
    // The line styles are taken once per composition and indexed in step with graphLines when
    // drawing.
    val lineStyles = graphLines.map { it.getLineStyle.lineStyle() }
    Canvas(
        modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Every event but Exit (move, press, enter) updates the position, read from
                    // the first pointer change.
                    hoverX = if (event.type == PointerEventType.Exit) null else event.changes.first().position.x
                }
            }
        }
    ) {
        // The plot sits inside margins: the y label width on the left, 8 dp on top, 16 dp on the
        // right and the x label height below. On a 400 by 200 px canvas at density 1 that gives
        // left 48, top 8, right 384, bottom 176.
        val plot = PlotArea(
            left = graphProperties.yAxisLabelWidth.toPx(), top = 8.dp.toPx(),
            right = size.width - 16.dp.toPx(), bottom = size.height - graphProperties.xAxisLabelHeight.toPx(),
            xRange = xRange, yRange = yRange,
        )
        // A canvas too small to leave a plot area of positive size draws nothing, and the pixel
        // mappings below never see a zero or negative width.
        if (plot.right <= plot.left || plot.bottom <= plot.top) return@Canvas
        drawRect(graphProperties.fillColor, Offset(plot.left, plot.top), Size(plot.right - plot.left, plot.bottom - plot.top))
        drawAxes(plot, graphProperties, textMeasurer, textStyle)
        // Clipping keeps lines whose values fall outside yRange from drawing over the axes and
        // labels.
        clipRect(plot.left, plot.top, plot.right, plot.bottom) {
            graphLines.forEachIndexed { i, line ->
                val path = Path()
                // Each line is sampled every 2 pixels from the left edge; with left 48 and right
                // 383 the last sample is at 382.
                var x = plot.left
                while (x <= plot.right) {
                    val y = plot.yToPx(line.function(plot.pxToX(x)))
                    // The first sample starts the path, since x then still equals plot.left
                    // exactly; later samples extend it.
                    if (x == plot.left) path.moveTo(x, y) else path.lineTo(x, y)
                    x += 2f
                }
                drawPath(path, lineStyles[i].color, style = Stroke(line.lineThickness))
            }
        }
        // Only the pointer's x is checked, so the hover line shows whenever it is between the
        // plot's left and right edges.
        val hx = hoverX?.takeIf { it in plot.left..plot.right } ?: return@Canvas
        val hover = graphProperties.hoverLineProperties
        drawLine(hover.lineColor, Offset(hx, plot.top), Offset(hx, plot.bottom), hover.lineThickness)
        val x = plot.pxToX(hx)
        graphLines.forEachIndexed { i, line ->
            val y = line.function(x)
            // The dot is held at the plot's top or bottom edge for values outside yRange, while
            // its label still gives the true value.
            val py = plot.yToPx(y).coerceIn(plot.top, plot.bottom)
            drawCircle(lineStyles[i].color, 4f, Offset(hx, py))
            drawOutlinedText(textMeasurer, hover.formatYValue(line, x, y), Offset(hx + 6f, py - 18f),
                textStyle.copy(color = lineStyles[i].color), hover.outlineColor)
        }
        // The x value is written beside the hover line, 20 px above the plot's bottom.
        drawOutlinedText(textMeasurer, hover.formatXValue(x), Offset(hx + 4f, plot.bottom - 20f), textStyle, hover.outlineColor)
    }
}

private class PlotArea(
    val left: Float, val top: Float, val right: Float, val bottom: Float,
    val xRange: ClosedFloatingPointRange<Double>, val yRange: ClosedFloatingPointRange<Double>,
) {
    /**
     * A linear map from pixels to x: with left 48, right 384 and xRange 0..10, pixel 216 gives 0 +
     * 168 / 336 * 10 = 5.0.
     */
    fun pxToX(px: Float) = xRange.start + (px - left) / (right - left) * (xRange.endInclusive - xRange.start)
    fun xToPx(x: Double) = (left + (x - xRange.start) / (xRange.endInclusive - xRange.start) * (right - left)).toFloat()
    fun yToPx(y: Double): Float {
        // A y range of zero height is taken as a span of 1, so the division below stays finite.
        val span = (yRange.endInclusive - yRange.start).takeIf { abs(it) > 0 } ?: 1.0
        // Pixel y grows downwards, so yRange.start maps to bottom and the end to top: with yRange
        // 0..100, top 8 and bottom 176, y 25 gives 176 - 0.25 * 168 = 134.
        return (bottom - (y - yRange.start) / span * (bottom - top)).toFloat()
    }
}

private fun DrawScope.drawAxes(plot: PlotArea, properties: GraphProperties, measurer: TextMeasurer, style: TextStyle) {
    drawLine(properties.axisLineColor, Offset(plot.left, plot.top), Offset(plot.left, plot.bottom))
    drawLine(properties.axisLineColor, Offset(plot.left, plot.bottom), Offset(plot.right, plot.bottom))
    for (i in 0 until TickCount) {
        val fraction = i.toDouble() / (TickCount - 1)
        val x = plot.xRange.start + fraction * (plot.xRange.endInclusive - plot.xRange.start)
        val px = plot.xToPx(x)
        // Each x tick reaches 4 px below the axis, and its label is centred on it 6 px below the
        // axis.
        drawLine(properties.axisLineColor, Offset(px, plot.bottom), Offset(px, plot.bottom + 4f))
        val xLabel = measurer.measure(properties.formatXValueAxisLabel(x), style)
        drawText(xLabel, topLeft = Offset(px - xLabel.size.width / 2f, plot.bottom + 6f))
        val y = plot.yRange.start + fraction * (plot.yRange.endInclusive - plot.yRange.start)
        val py = plot.yToPx(y)
        drawLine(properties.axisLineColor, Offset(plot.left - 4f, py), Offset(plot.left, py))
        val yLabel = measurer.measure(properties.formatYValueAxisLabel(y), style)
        // Each y label ends 8 px left of the axis, centred vertically on its tick.
        drawText(yLabel, topLeft = Offset(plot.left - 8f - yLabel.size.width, py - yLabel.size.height / 2f))
    }
}

private fun DrawScope.drawOutlinedText(measurer: TextMeasurer, text: String, at: Offset, style: TextStyle, outline: Color) {
    val outlined = measurer.measure(text, style.copy(color = outline))
    // Drawing the outline colour at all nine 1 px offsets and then the text itself on top leaves a
    // 1 px halo, which keeps the text readable over the lines.
    for (dx in -1..1) for (dy in -1..1) drawText(outlined, topLeft = at + Offset(dx.toFloat(), dy.toFloat()))
    drawText(measurer.measure(text, style), topLeft = at)
}
