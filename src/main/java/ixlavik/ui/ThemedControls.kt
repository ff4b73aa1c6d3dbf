/*
 * Controls in the theme's look: raised and flat text buttons, the outlined text field with its
 * trailing icon padding, and text tooltips.
 */
package ixlavik.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.*
import androidx.compose.material.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.utils.tooltip

/**
 * A raised button showing [text].
 */
@Composable
fun IxlavikTheme.RaisedButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text)
    }
}

/**
 * A flat (borderless) button showing [text] in the theme's primary colour.
 */
@Composable
fun IxlavikTheme.FlatButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text, color = colors.base().primary)
    }
}

/**
 * An outlined text field editing [state], in the theme's colours.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    outputTransformation: OutputTransformation? = null,
    lineLimits: TextFieldLineLimits = TextFieldLineLimits.SingleLine,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: TextFieldColors = this.colors.textFieldColors(),
) {
    androidx.compose.material.OutlinedTextField(
        state = state,
        modifier = modifier,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        isError = isError,
        outputTransformation = outputTransformation,
        lineLimits = lineLimits,
        colors = colors,
        interactionSource = interactionSource,
    )
}

/**
 * Spaces a text field's trailing icon from the field's end.
 */
fun Modifier.textFieldTrailingIconPadding() = padding(end = IxlavikTheme.spacing.small)

/**
 * Shows [text] as the element's tooltip.
 */
fun Modifier.tooltip(text: String): Modifier = tooltip(text, compose.utils.EasyTooltipPlacement.ElementBottomCenter())

/**
 * Shows the text [text] gives, when the tooltip is shown, as the element's tooltip; null shows none.
 */
fun Modifier.tooltip(text: () -> String?): Modifier = tooltip(content = { text() })
