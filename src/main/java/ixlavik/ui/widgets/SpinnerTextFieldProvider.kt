/*
 * Lets callers choose the text field a Spinner draws, with the arrows passed as suffix.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable

interface SpinnerTextFieldProvider {
  @Composable
  fun textField(state: TextFieldState, suffix: @Composable () -> Unit)
}
