/*
 * Shows a short floating text over some content whenever a diffable value changes, rising for
 * increases and falling for decreases while it fades out. IndicateValueChange watches the value
 * through a snapshot flow and asks each new value for its change from the previous one. It stores
 * any change, together with an Animatable progress, in local state. FloatingValueChangeText reads
 * that progress inside a graphics layer, so each frame only redraws. valueChange builds a
 * ValueChange from a numeric diff.
 */
package ixlavik.ui.widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.util.lerp
import compose.localTextStyle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.base

/**
 * Linear timing, because each property applies its own easing to the progress inside the graphics
 * layer.
 */
internal val FloatingTextAnimationSpec = tween<Float>(durationMillis = 1200, easing = LinearEasing)

/**
 * These offsets are fractions of the text's own height, and the floating text is lerped between
 * them.
 */
private const val FloatingTextTopOffset = 0.6f
private const val FloatingTextBottomOffset = 0.95f

fun valueChange(
    diff: Double,
    increaseIsGood: Boolean,
    formatDiff: (Double) -> String,
): ValueChange? {
    // Zero, NaN and infinite diffs give no change, so nothing floats.
    if (diff == 0.0 || !diff.isFinite()) return null
    val isIncrease = diff > 0
    return ValueChange(
        title = formatDiff(diff),
        isTitleBold = isIncrease,
        isPositive = increaseIsGood == isIncrease,
    )
}

@Composable
fun IndicateValueChange(
    diffableValue: DiffableValue,
    modifier: Modifier = Modifier,
    floatingTextAlignment: Alignment = Alignment.Center,
    content: @Composable () -> Unit,
) {
    // Holds the change being shown; null hides the floating text.
    var floatingChange by remember { mutableStateOf<FloatingValueChange?>(null) }
    // Lets the effect, which is launched once, read the latest argument without restarting.
    val currentDiffableValue by rememberUpdatedState(diffableValue)

    // Keyed on Unit so it runs once for the composable's lifetime; a restart would reset
    // previousDiffableValue.
    LaunchedEffect(Unit) {
        var previousDiffableValue = currentDiffableValue
        // drop(1) skips the first emission, which is the starting value and has nothing to compare
        // against.
        snapshotFlow { currentDiffableValue }
            .drop(1)
            .mapNotNull { newDiffableValue ->
                val oldDiffableValue = previousDiffableValue
                // Updated even when the change is null, so the next diff is taken against the
                // newest value rather than the last one shown.
                previousDiffableValue = newDiffableValue
                newDiffableValue.changeFrom(oldDiffableValue)
            }
            .collectLatest { change ->
                val progress = Animatable(0f)
                // collectLatest cancels a running animation when a newer change arrives, so the
                // new change replaces it at once, starting from progress 0.
                floatingChange = FloatingValueChange(change = change, progress = progress)
                progress.animateTo(1f, FloatingTextAnimationSpec)
                // Reached only when the animation completes; after a cancellation the replacement
                // has already set its own change.
                floatingChange = null
            }
    }

    Box(modifier) {
        content()
        // Drawn after the content so it sits on top, and sized to the box through matchParentSize.
        floatingChange?.let { change ->
            FloatingValueChangeText(
                floatingChange = change,
                alignment = floatingTextAlignment,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

@Composable
private fun FloatingValueChangeText(
    floatingChange: FloatingValueChange,
    alignment: Alignment,
    modifier: Modifier,
) {
    val change = floatingChange.change
    val baseColors = IxlavikTheme.colors.base()
    // An unspecified color lets the text fall back to its style's color when isPositive is
    // null.
    val color =
        when (change.isPositive) {
            true -> baseColors.successContent
            false -> baseColors.errorContent
            null -> Color.Unspecified
        }

    val isIncrease = change.isTitleBold
    // Semantics are cleared so accessibility services skip the transient text.
    Box(modifier.clearAndSetSemantics {}, contentAlignment = alignment) {
        Text(
            text = change.title,
            modifier =
                Modifier
                    .wrapContentSize(alignment, unbounded = true)
                    .graphicsLayer {
                        // Progress is read here, in the layer block, so each frame redoes only the
                        // layer and not the composition.
                        val progress = floatingChange.progress.value
                        val travelled = LinearOutSlowInEasing.transform(progress)
                        // For an increase at progress 0, the fraction is 1 and translationY is
                        // 0.95 × height; it eases up toward 0.6. A null direction stays at 0.775.
                        val offsetFraction =
                            when (isIncrease) {
                                true -> 1f - travelled
                                false -> travelled
                                null -> 0.5f
                            }
                        translationY =
                            lerp(
                                FloatingTextTopOffset,
                                FloatingTextBottomOffset,
                                offsetFraction,
                            ) * size.height
                        // The text fades slowly at first and then faster, reaching alpha 0 at
                        // progress 1.
                        alpha = 1f - FastOutLinearInEasing.transform(progress)
                    },
            color = color,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Visible,
            softWrap = true,
            maxLines = 1,
            style = localTextStyle(),
        )
    }
}
