/*
 * Builds a pane that plots each targeting fit's lock time against the target's signature radius,
 * next to an editor for the set of fits. One saveable list of lockers, seeded from the initial
 * fit, is read by the graph and changed by the editor, so fits added or removed there show up as
 * lines on the next recomposition. Each line uses lockTime with the locker's scan resolution, and
 * the y axis is sized by the slowest locker at the smallest plotted radius. Adding a virtual fit
 * also stores its scan resolution in the graph settings state, so the field starts from that value
 * when it is next created.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.localTextStyle
import compose.utils.VSpacer
import compose.widgets.FixedLineStyle
import compose.widgets.GraphLine
import compose.widgets.GridScope
import compose.widgets.rememberAppendSuffixOutputTransformation

import eve.data.asLockTime
import eve.data.asScanResolution
import eve.data.asSignatureRadius

import ixlavik.IxlavikContext
import ixlavik.fits.FitHandle
import ixlavik.fitting.lockTime
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.DoubleTextField
import ixlavik.ui.widgets.maxPrecisionFormatter
import ixlavik.ui.widgets.rememberDoubleTextFieldState

@Composable
fun LockTimeGraphPane(initialFitHandle: FitHandle?) {
    // The same list instance goes to the editor, which mutates it, and to the graph, which only
    // reads it.
    val lockers = rememberSaveableListOfGraphSources(initialFitHandle)

    GraphPaneScaffold(
        editor = {
            LockersEditor(
                modifier = it,
                lockers = lockers,
                virtualFitScanResolution = IxlavikContext.settings.graphs.virtualFitScanResolution
            )

        },
        graph = { LockTimeGraph(lockers, it) }
    )
}

@Composable
private fun LockTimeGraph(
    lockers: List<Locker>,
    modifier: Modifier
) {
    // Signature radii on the x axis, in the units asSignatureRadius formats.
    val sigRadiusRange = 15.0..2000.0
    // The smallest signature radius yields the longest lock time
    val maxDisplayedLockTime = lockers.maxOfOrNull {
        // Takes the largest lock time over all lockers at the range start, e.g. the locker with
        // the lowest scan resolution sets the top of the axis; with no lockers the elvis fallback
        // still gives the axis a non-empty range.
        lockTime(
            it.scanResolution,
            sigRadiusRange.start,
        )
    } ?: 10000.0
    val lockTimeRange = 0.0..maxDisplayedLockTime
    // remember keeps the same formatter lambda across recompositions instead of passing a new
    // instance to BasicGraph each time.
    val sigRadiusFormatter = remember { { value: Double -> value.asSignatureRadius() } }
    val lockTimeFormatter = remember { { value: Double -> value.asLockTime() } }
    BasicGraph(
        modifier = modifier,
        xRange = sigRadiusRange,
        yRange = lockTimeRange,
        xValueFormatter = sigRadiusFormatter,
        yValueFormatter = lockTimeFormatter,
        lines = lockers.map { locker ->
            val signatureRadiusFunction = remember(locker) {
                { signatureRadius: Double ->
                    lockTime(
                        scanResolution = locker.scanResolution,
                        signatureRadius = signatureRadius,
                    )
                }
            }
            // The function is remembered per locker, so a line's radius-to-lock-time mapping is
            // rebuilt only when that locker changes; name and line style come straight from the
            // locker.
            GraphLine(
                title = locker.name,
                function = signatureRadiusFunction,
                lineThickness = 2f,
                getLineStyle = FixedLineStyle { locker.lineStyle }
            )
        }
    )
}

@Composable
private fun LockersEditor(
    lockers: MutableList<Locker>,
    virtualFitScanResolution: MutableState<Double>,
    modifier: Modifier
) {
    // Computed once and shared by the list and the virtual-fit panel; a null color means no more
    // fits may be added, which the button below reports.
    val nextLockerColor = nextGraphSourceColor(lockers)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge),
        verticalAlignment = Alignment.Top
    ) {
        // Non-filling weight lets the list shrink to its content while the virtual-fit panel keeps
        // its fixed 200 dp width.
        LockersList(
            lockers = lockers,
            nextLockerColor = nextLockerColor,
            modifier = Modifier.weight(1f, fill = false)
        )
        AddVirtualLocker(
            lockers = lockers,
            modifier = Modifier.width(200.dp),
            nextLockerColor = nextLockerColor,
            virtualFitScanResolution = virtualFitScanResolution,
        )
    }
}

@Composable
private fun LockersList(
    lockers: MutableList<Locker>,
    nextLockerColor: Color?,
    modifier: Modifier = Modifier
) {
    // Passing the list as both sources and sourcesWriter lets the list widget edit the shared
    // locker list directly; the single 100 dp span is the extra column that LockerRowInfoCells
    // fills.
    GraphSourceList(
        title = "Targeting Fits",
        span = listOf(100.dp),
        sources = lockers,
        sourcesWriter = lockers,
        nextColor = nextLockerColor,
        infoCells = { locker, firstColumnIndex -> sourceRowContent(locker, firstColumnIndex) },
        modifier = modifier,
    )
}

@Composable
internal fun GridScope.GridRowScope.LockerRowInfoCells(locker: Locker, firstColumnIndex: Int) {
    // Placed at the column index GraphSourceList hands in, right-aligned so the formatted numbers
    // line up.
    cell(firstColumnIndex, contentAlignment = Alignment.CenterEnd) {
        Text(
            text = locker.scanResolution.asScanResolution(),
            modifier = Modifier.tooltip("Scan Resolution"),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = localTextStyle()
        )
    }
}

@Composable
private fun AddVirtualLocker(
    lockers: MutableList<Locker>,
    nextLockerColor: Color?,
    virtualFitScanResolution: MutableState<Double>,
    modifier: Modifier
) {
    Column(
        modifier = modifier.height(140.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Virtual Fit",
            style = IxlavikTheme.textStyles.mediumHeading
        )
        VSpacer(dp = IxlavikTheme.spacing.small)
        // Starts from the last stored resolution, shows at most one fraction digit, and rejects
        // zero or negative input; the state's value is null whenever the text is not an accepted
        // number, as the checks below rely on.
        val scanResolutionState = rememberDoubleTextFieldState(
            initialValue = virtualFitScanResolution.value,
            textFormatter = maxPrecisionFormatter(maxFractionDigits = 1),
            constraint = remember {
                { value: Double -> value > 0.0 }
            }
        )
        val scanResolution = scanResolutionState.value
        // The output transformation appends the unit suffix only to the displayed text; the parsed
        // value stays a plain number. The field keeps the height its label and text need; the
        // button takes the rest.
        DoubleTextField(
            state = scanResolutionState,
            modifier = Modifier
                .fillMaxWidth(),
            label = { scanResolutionLabel() },
            outputTransformation = rememberAppendSuffixOutputTransformation(
                suffix = remember { { _: CharSequence -> "\u202fmm" } }
            )
        )
        VSpacer(IxlavikTheme.spacing.medium)
        IxlavikTheme.RaisedButtonWithText(
            text = "Add Virtual Fit",
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(
                    when {
                        // The fit limit is checked first, so its tooltip wins when both conditions
                        // fail.
                        nextLockerColor == null -> {
                            Modifier.tooltip(
                                text = "Max. targeting fits reached",
                            )
                        }

                        scanResolution == null -> {
                            Modifier.tooltip(
                                text = "Illegal scan resolution value",
                            )
                        }

                        else -> Modifier
                    }
                ),
            enabled = nextLockerColor != null && scanResolution != null,
            onClick = remember(
                scanResolution,
                lockers,
                nextLockerColor,
                virtualFitScanResolution
            ) {
                {
                    val definiteScanResolution = scanResolution!! // pre-checked via button enablement
                    // The virtual locker takes the next free color, so it never reuses a color
                    // already shown on the graph.
                    val virtualLocker = Locker.Virtual(
                        color = nextLockerColor!!,
                        scanResolution = definiteScanResolution
                    )
                    // Appending to the shared list adds the new line to the graph and the new row
                    // to the list.
                    lockers.add(virtualLocker)
                    // Saved only after a successful add, so the field reopens with the last value
                    // actually used.
                    virtualFitScanResolution.value = definiteScanResolution
                }
            }
        )
    }
}
