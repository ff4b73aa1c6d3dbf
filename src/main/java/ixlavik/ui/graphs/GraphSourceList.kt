/*
 * The sources of the graphs' lines. A GraphSource is a named line with its own colour; a Locker is
 * a fit that locks targets (one of the user's fits, or a virtual fit that is only a scan
 * resolution). GraphSourceList lists the sources with their colours and info cells, adds the
 * user's fits and removes sources; each new source takes the first colour not in use.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import compose.widgets.IconButton
import compose.widgets.LineStyle
import compose.widgets.SimpleGrid
import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.tooltip
import kotlinx.coroutines.launch

/**
 * What a line of a graph stands for: its name and colour.
 */
interface GraphSource {
    val name: String
    val color: Color
    val lineStyle: LineStyle get() = defaultLineStyle(color)
}

/**
 * The style of a line of [color].
 */
fun defaultLineStyle(color: Color) = LineStyle(color)

/**
 * A fit locking targets, whose lock time the lock time graph shows.
 */
sealed interface Locker : GraphSource {

    /** The scan resolution, in millimetres. */
    val scanResolution: Double

    /** One of the user's fits; its scan resolution follows the changes made to the fit. */
    class OfFit(val fitHandle: FitHandle, val fit: Fit, override val color: Color) : Locker {
        override val name: String get() = fitHandle.name
        override val scanResolution: Double get() = fit.targeting.scanResolution.value
    }

    /** A made-up fit with only a scan resolution. */
    class Virtual(override val color: Color, override val scanResolution: Double) : Locker {
        override val name: String get() = "Virtual Fit"
    }
}

private val GraphSourceColors = listOf(
    Color(0xFF4C8DF6), Color(0xFFE0883A), Color(0xFF5DAA5F), Color(0xFFD8609A),
    Color(0xFF9C6ADE), Color(0xFFD4B93C), Color(0xFF3CC4C4), Color(0xFFB0B4BA),
)

/**
 * The first colour none of [sources] has, or null when all are taken (no more sources may be
 * added then).
 */
fun nextGraphSourceColor(sources: List<GraphSource>): Color? =
    GraphSourceColors.firstOrNull { color -> sources.none { it.color == color } }

/**
 * A list of lockers kept with the pane's saved state, so it survives switching panes. The fit of
 * [initialFitHandle] joins it once its engine fit is loaded, and only once for each handle given,
 * so a removed fit stays removed.
 */
@Composable
fun rememberSaveableListOfGraphSources(initialFitHandle: FitHandle?): SnapshotStateList<Locker> {
    val lockers = rememberSaveable(saver = listSaver({ it.toList() }, { it.toMutableStateList() })) { mutableStateListOf<Locker>() }
    var addedInitialFit: FitHandle? by rememberSaveable { mutableStateOf(null) }
    LaunchedEffect(initialFitHandle) {
        if (initialFitHandle == null || initialFitHandle == addedInitialFit) return@LaunchedEffect
        val fit = IxlavikContext.fits.engineFitOf(initialFitHandle)
        nextGraphSourceColor(lockers)?.let { lockers.add(Locker.OfFit(initialFitHandle, fit, it)) }
        addedInitialFit = initialFitHandle
    }
    return lockers
}

/**
 * The [sources] under [title], each with its colour, name, the cells [infoCells] adds from the
 * column it is given (one column of each width in [span]) and a remove button; below, a button
 * adding one of the user's fits to [sourcesWriter] in [nextColor] (disabled when that is null).
 */
@Composable
fun GraphSourceList(
    title: String,
    span: List<Dp>,
    sources: List<Locker>,
    sourcesWriter: MutableList<Locker>,
    nextColor: Color?,
    infoCells: @Composable GridScope.GridRowScope.(GraphSource, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    var showFits by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        SimpleGrid(listOf(20.dp, Dp.Unspecified) + span + 28.dp) {
            sources.forEachIndexed { index, source ->
                inRow(index) {
                    row {
                        cell(0) { Box(Modifier.size(12.dp).background(source.color)) }
                        cell(1) { Text(source.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        infoCells(source, 2)
                        cell(2 + span.size, contentAlignment = Alignment.Center) {
                            IconButton({ sourcesWriter.remove(source) }, Modifier.tooltip("Remove")) { Icons.Remove() }
                        }
                    }
                }
            }
        }
        Box {
            IxlavikTheme.RaisedButtonWithText(
                "Add Fit",
                enabled = nextColor != null && IxlavikContext.fits.handles.isNotEmpty(),
                onClick = { showFits = true }
            )
            DropdownMenu(showFits, onDismissRequest = { showFits = false }) {
                for (handle in IxlavikContext.fits.handles) {
                    DropdownMenuItem(onClick = {
                        showFits = false
                        coroutineScope.launch {
                            val fit = IxlavikContext.fits.engineFitOf(handle)
                            nextGraphSourceColor(sourcesWriter)?.let { sourcesWriter.add(Locker.OfFit(handle, fit, it)) }
                        }
                    }) { Text(handle.name) }
                }
            }
        }
    }
}
