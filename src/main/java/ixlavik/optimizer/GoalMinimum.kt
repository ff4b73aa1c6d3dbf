/*
 * A minimum score a compound optimization goal asks for, which the user switches on and off and
 * edits, and GoalMinimumEditor, its checkbox and number field.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.utils.localEnabled
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.DoubleTextFieldState
import ixlavik.ui.widgets.TextField

/**
 * A minimum described by [description], its value shown with [unit] after it and written by
 * [formatter], starting at [defaultValue]; values failing [isValid] are not accepted, and
 * [valueToScore] turns the value the user gives into the score it asks for.
 */
class GoalMinimum(
    val description: String,
    val unit: String,
    defaultValue: Double,
    formatter: (Double) -> String,
    isValid: (Double) -> Boolean,
    private val valueToScore: (Double) -> Double,
) {
    /** Whether the minimum is in force; it is from the start, as its default is one the original fit meets. */
    val enabled = mutableStateOf(true)

    internal val valueState = DoubleTextFieldState(formatter(defaultValue)) { it.trim().toDoubleOrNull()?.takeIf(isValid) }

    /** The score asked for, or null when the minimum is off or its text holds no valid value. */
    val minScore: Double? get() = if (enabled.value) valueState.value?.let(valueToScore) else null
}

/**
 * The checkbox switching [minimum] on and off, its description and its value's field; disabled
 * where [localEnabled] is false.
 */
@Composable
fun GoalMinimumEditor(minimum: GoalMinimum) {
    val enabled = localEnabled.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        Checkbox(minimum.enabled.value, onCheckedChange = { minimum.enabled.value = it }, enabled = enabled)
        Text(minimum.description, Modifier.weight(1f))
        TextField(
            minimum.valueState.textFieldState,
            Modifier.width(100.dp),
            readOnly = !enabled || !minimum.enabled.value,
            isError = minimum.enabled.value && minimum.valueState.value == null,
        )
        Text(minimum.unit, Modifier.width(12.dp))
    }
}
