/*
 * Values whose change can be shown: a DiffableValue tells how it changed from its previous value
 * as a ValueChange, the short text the value change indicator floats over the value.
 */
package ixlavik.ui.widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * A value that can describe its change from a previous value.
 */
interface DiffableValue {

    /**
     * The change from [previous] to this value, or null when there is none worth showing.
     */
    fun changeFrom(previous: DiffableValue): ValueChange?
}

/**
 * A change to show: its [title]; whether the value rose ([isTitleBold] true, the text floats up),
 * fell (false) or neither (null); and whether that is good ([isPositive]), bad, or neither.
 */
class ValueChange(
    val title: String,
    val isTitleBold: Boolean?,
    val isPositive: Boolean?,
)

/**
 * A number whose change is the difference, written by [formatDiff].
 */
class AbsoluteDiffableValue(
    private val value: Double,
    private val goodValueIsHigh: Boolean,
    private val formatDiff: (Double) -> String,
) : DiffableValue {
    override fun changeFrom(previous: DiffableValue): ValueChange? =
        if (previous !is AbsoluteDiffableValue) null
        else valueChange(value - previous.value, goodValueIsHigh, formatDiff)
}

/**
 * A change being shown, with the progress of its animation.
 */
internal class FloatingValueChange(
    val change: ValueChange,
    val progress: Animatable<Float, AnimationVector1D>,
)
