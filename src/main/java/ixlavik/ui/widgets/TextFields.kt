/*
 * Text fields of the theme: the plain one, ones for numbers (DoubleTextField, and IskTextField for
 * amounts of money, which also reads "1.5m" or "300k"), with state holders that give the number
 * the text holds, and the text fields an ItemSelectionField can draw.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * A single-line text field editing [state].
 */
@Composable
fun TextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    outputTransformation: OutputTransformation? = null,
) = IxlavikTheme.OutlinedTextField(
    state = state,
    modifier = modifier,
    readOnly = readOnly,
    label = label,
    isError = isError,
    outputTransformation = outputTransformation,
)

/**
 * The text of a number field, and the number it holds.
 */
class DoubleTextFieldState internal constructor(initialText: String, private val parse: (String) -> Double?) {

    val textFieldState = TextFieldState(initialText)

    /**
     * The number the text holds, or null when it holds no number that is accepted.
     */
    val value: Double? get() = parse(textFieldState.text.toString())
}

/**
 * Formats numbers with at most [maxFractionDigits] decimals and no grouping, so the text reads
 * back as the same number.
 */
fun maxPrecisionFormatter(maxFractionDigits: Int): (Double) -> String {
    // "0." alone would always show the decimal point, so no fraction digits means no point
    val format = DecimalFormat(if (maxFractionDigits > 0) "0." + "#".repeat(maxFractionDigits) else "0", DecimalFormatSymbols(Locale.US))
    return { format.format(it) }
}

/**
 * A number field's state starting at [initialValue], written by [textFormatter]; numbers that
 * fail [constraint] are not accepted.
 */
@Composable
fun rememberDoubleTextFieldState(
    initialValue: Double?,
    textFormatter: (Double) -> String = maxPrecisionFormatter(2),
    constraint: (Double) -> Boolean = { true },
) = remember {
    DoubleTextFieldState(initialValue?.let(textFormatter).orEmpty()) { it.trim().toDoubleOrNull()?.takeIf(constraint) }
}

/**
 * A text field for a number, marked as an error while its text holds none that is accepted.
 */
@Composable
fun DoubleTextField(
    state: DoubleTextFieldState,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    outputTransformation: OutputTransformation? = null,
) = TextField(state.textFieldState, modifier, label = label, isError = state.value == null, outputTransformation = outputTransformation)

private val IskSuffixes = mapOf('k' to 1e3, 'm' to 1e6, 'b' to 1e9)

/**
 * Reads an amount of ISK: digits with optional grouping commas, and an optional k, m or b suffix.
 */
internal fun parseIsk(text: String): Double? {
    val plain = text.replace(",", "").replace(" ", "").lowercase()
    val multiplier = plain.lastOrNull()?.let { IskSuffixes[it] }
    val number = if (multiplier != null) plain.dropLast(1) else plain
    return number.toDoubleOrNull()?.times(multiplier ?: 1.0)
}

/**
 * The state of an ISK field starting at [initialValue].
 */
@Composable
fun rememberIskTextFieldState(initialValue: Double?) = remember {
    DoubleTextFieldState(initialValue?.let(maxPrecisionFormatter(2)).orEmpty(), ::parseIsk)
}

/**
 * A text field for an amount of ISK, marked as an error unless it holds one that meets
 * [constraint]; [hint] labels it.
 */
@Composable
fun IskTextField(
    state: DoubleTextFieldState,
    constraint: (Double) -> Boolean,
    modifier: Modifier = Modifier,
    hint: @Composable (() -> Unit)? = null,
) = TextField(state.textFieldState, modifier, label = hint, isError = state.value?.let(constraint) != true)

/**
 * Draws the text field of an ItemSelectionField.
 */
fun interface ItemSelectionTextFieldProvider {

    /** Draws the field editing [state] with [modifier] applied, editable unless [readOnly]. */
    @Composable
    fun Provide(state: TextFieldState, modifier: Modifier, readOnly: Boolean)

    companion object {

        /**
         * The theme's text field, labelled by [label].
         */
        fun TextField(label: @Composable () -> Unit) = ItemSelectionTextFieldProvider { state, modifier, readOnly ->
            ixlavik.ui.widgets.TextField(state, modifier, readOnly = readOnly, label = label)
        }
    }
}
